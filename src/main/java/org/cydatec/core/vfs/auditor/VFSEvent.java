/*
 * Holds one audit record of a VFS operation: the principal, the VFSEventType, the mappings before
 * and after, optional old and new values, and whether it succeeded. VFSEventSupport.fireVFSEvent
 * builds one instance and hands that same object to each matching listener. Fields are set only by
 * the constructor, and the path getters delegate to VFSMapEntry.
 */
package org.cydatec.core.vfs.auditor;

import org.cydatec.core.vfs.VFSMapEntry;

/**
 * An object that represents a VFSEvent
 *
 * @see org.cydatec.core.vfs.auditor.VFSEventType
 * @see org.cydatec.core.vfs.auditor.VFSEventListener
 */
public class VFSEvent {

    private String principalName;
    private VFSEventType eventType;
    private VFSMapEntry oldMapping;
    private VFSMapEntry newMapping;
    private Object oldValue;
    private Object newValue;
    private boolean success;

    /**
     * Package-private, so only code in this package, such as VFSEventSupport, can create events.
     */
    VFSEvent(String principalName, VFSEventType eventType, VFSMapEntry oldMapping, VFSMapEntry newMapping, Object oldValue, Object newValue, boolean success) {
        this.principalName = principalName;
        this.eventType = eventType;
        this.oldMapping = oldMapping;
        this.newMapping = newMapping;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.success = success;

    }

    public String getPrincipalName() {
        return principalName;
    }

    public VFSEventType getVFSEventType() {
        return eventType;
    }

    /**
     * Returns null when no prior mapping was given; the fire overloads taking one resourceMapping
     * pass it as both old and new, so old and new getters then return the same paths.
     */
    public String getOldVirtualSourcePath() {
        if (oldMapping == null)
            return null;
        return oldMapping.getVirtual();
    }

    public String getOldVirtualResolvedPath() {
        if (oldMapping == null)
            return null;
        return oldMapping.getVirtualResolved();
    }

    public String getOldPhysicalPath() {
        if (oldMapping == null)
            return null;
        return oldMapping.getPhysical();
    }

    public String getNewVirtualSourcePath() {
        if (newMapping == null)
            return null;
        return newMapping.getVirtual();
    }

    public String getNewVirtualResolvedPath() {
        if (newMapping == null)
            return null;
        return newMapping.getVirtualResolved();
    }

    public String getNewPhysicalPath() {
        if (newMapping == null)
            return null;
        return newMapping.getPhysical();
    }

    /**
     * The single-value fire overload passes one object as both old and new value, and overloads
     * without values leave both null.
     */
    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public boolean eventSucceeded() {
        return success;
    }

    @Override
    public String toString() {
        // Mappings print through VFSMapEntry.toString rather than the path getters, and null
        // fields print as the text null.
        return "PRINCIPAL NAME: " + getPrincipalName() + "\n" + "EVENT TYPE: "
                + getVFSEventType() + "\n" + "OLD MAPPING: " + oldMapping + "\n"
                + "NEW MAPPING: " + newMapping + "\n" + "OLD VALUE: "
                + getOldValue() + "\n" + "NEW VALUE: " + getNewValue()
                + "\n" + "SUCCESS: " + eventSucceeded();
    }

}
