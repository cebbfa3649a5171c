package org.cydatec.core.vfs.security;

import org.cydatec.core.vfs.VFSMapEntry;

/**
 * A data wrapper object for access control list information.
 *
 * 
 */
public class PermissionsObject
{
    //Contains the virtual path to this resource, eg: public/projects 
    private VFSMapEntry resourceMapping;
    /**
     * A private copy taken at construction, so later changes to the resource's ACL do not show
     * here.
     */
    private ACL resourceACL;
    
    PermissionsObject(VFSMapEntry resourceMapping, ACL resourceACL)
    {
        this.resourceMapping = resourceMapping;
        //Creates a deep copy of the resource ACL to ensure that the
        //caller cannot change the permissions of the resource without
        //a resource setPermissions call.
        this.resourceACL = (ACL)resourceACL.clone();
    }
    
    /**
     * Retrieves the virtual path to the resource associated with
     * this ACL.
     *
     */
    public String getResourceVirtualPath()
    {
        return resourceMapping.getVirtual();
    }

    /**
     * Retrieves the resource mapping entry associated with this
     * resource.
     *
     */
    VFSMapEntry getResourceMapping()
    {
        return resourceMapping;
    }
    
    /**
     * Gets a copy of the ACL object for this resource.  Note that any
     * changes to ACEs contained in this ACL will be invalid, as the
     * ACL must be reattached to the resource record using a setPermissions
     * call for any changes to occur.
     * 
     */
    public ACL getAccessControlList()
    {
        // Each call returns the same copy, so changes made through it can be seen by later callers
        // of this object. They do not reach the resource.
        return resourceACL;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer("PermissionsObject:");
        buffer.append("RESOURCE_PATH=");
        buffer.append(getResourceVirtualPath());
        buffer.append(",\n");
        buffer.append("ACCESS_CONTROL_LIST=\n");
        buffer.append(resourceACL);
        return buffer.toString();
    }

}
