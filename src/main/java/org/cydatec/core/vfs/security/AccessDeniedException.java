package org.cydatec.core.vfs.security;

/**
 * Thrown when the current principal may not perform an operation on a
 * resource, or when the resource cannot be reached at all.
 */
public class AccessDeniedException extends Exception
{
    public AccessDeniedException()
    {
        super();
    }

    public AccessDeniedException(String msg)
    {
        super(msg);
    }
}
