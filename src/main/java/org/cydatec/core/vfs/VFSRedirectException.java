package org.cydatec.core.vfs;

/**
 * Thrown when a directory redirect or file soft link cannot be set up or followed.
 */
public class VFSRedirectException extends VFSException {

    public VFSRedirectException() {
        super();
    }

    public VFSRedirectException(String msg) {
        super(msg);
    }
}
