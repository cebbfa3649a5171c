package org.cydatec.core.vfs.security;

/**
 * An access exception indicating that an operation failed because
 * a file or directory to be created failed because the
 * current Cydatec principal did not have shadow permissions
 * to create the file in a particular parent directory.  
 *
 * 
 */
public class ShadowFileException extends AccessDeniedException
{
    
    /**
     * This is a subclass of AccessDeniedException, so code that catches access denials also
     * catches shadow failures.
     */
    public ShadowFileException()
    {
        super();
    }
    
    public ShadowFileException(String msg)
    {
        super(msg);
    }

}
