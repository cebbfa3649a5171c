package org.cydatec.core.vfs;

/**
 * Base of the checked VFS exceptions. The two-argument form keeps the underlying cause.
 */
public class VFSException extends Exception {

    public VFSException() {
        super();
    }

    public VFSException(String msg) {
        super(msg);
    }

    public VFSException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
