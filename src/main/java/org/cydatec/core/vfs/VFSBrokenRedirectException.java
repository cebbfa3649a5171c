package org.cydatec.core.vfs;

/**
 * Thrown when a redirect or soft link points at a resource that no longer exists.
 */
public class VFSBrokenRedirectException extends VFSRedirectException {

    public VFSBrokenRedirectException() {
        super();
    }

    public VFSBrokenRedirectException(String msg) {
        super(msg);
    }
}
