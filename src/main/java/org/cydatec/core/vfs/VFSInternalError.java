package org.cydatec.core.vfs;

/**
 * An Error rather than an exception, so callers need not declare or catch it.
 */
public class VFSInternalError extends Error {

    /**
     * Creates a new instance of <code>VFSInternalError</code> without detail message.
     */
    public VFSInternalError() {
    }


    /**
     * Constructs an instance of <code>VFSInternalError</code> with the specified detail message.
     * @param msg the detail message.
     */
    public VFSInternalError(String msg) {
        super(msg);
    }
}
