/*
 * Declares how VFSEventListener objects are registered and removed, either for every event or for
 * a single VFSEventType, mirroring VFSEventSupport's methods.
 */
package org.cydatec.core.vfs.auditor;

public interface VFSAuditor {

    public void addVFSEventListener(VFSEventListener vfsel);

    public void removeVFSEventListener(VFSEventListener vfsel);

    public void addVFSEventListener(VFSEventType eventType, VFSEventListener vfsel);

    public void removeVFSEventListener(VFSEventType eventType, VFSEventListener vfsel);

}
