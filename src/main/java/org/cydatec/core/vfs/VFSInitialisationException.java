package org.cydatec.core.vfs;

/**
 * Thrown for failures while setting up the VFS. The two-argument form keeps the underlying cause.
 */
public class VFSInitialisationException extends VFSException {

    /**
     * Creates a new instance of <code>VFSInitialisationException</code> without detail message.
     */
    public VFSInitialisationException() {}


    /**
     * Constructs an instance of <code>VFSInitialisationException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public VFSInitialisationException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>VFSInitialisationException</code> with the specified detail message.
     * @param msg the detail message.
     * @param cause the underlying cause.
     */
    public VFSInitialisationException(String msg, Exception cause) {
        super(msg, cause);
    }
}
