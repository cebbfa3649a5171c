package org.cydatec.core.vfs.auditor;

/**
 * An object that listens for VFSEvents.

 * Listeners can be registered with the VFSEventSupport.
 *
 * @see org.cydatec.core.vfs.auditor.VFSEvent
 * @see org.cydatec.core.vfs.auditor.VFSEventSupport
 */
public interface VFSEventListener {

    /**
     * This method is called when a VFSEvent occurs.
     */
    public void vfsEventFired(VFSEvent evt);

}
