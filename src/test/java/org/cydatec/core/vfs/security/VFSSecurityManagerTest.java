/*
 * Runs permission changes through a VFS built by VFSTestSupport and checks what gets stored, which
 * events fire and that no admin lock is left behind. The test class itself is registered as the
 * event listener, and lastEvent() reports the latest event it received. Most calls run as the
 * default principal; as() switches to another one for the refused case.
 */
package org.cydatec.core.vfs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.cydatec.core.vfs.VFSConfigSetup;
import org.cydatec.core.vfs.VFSOperation;
import org.cydatec.core.vfs.VFSTestSupport;
import org.cydatec.core.vfs.auditor.VFSEventSupport;
import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.junit.Test;

public class VFSSecurityManagerTest extends VFSTestSupport implements SecurityConstants {

    /**
     * The owner change made through SET_PERMISSIONS is not kept, and the stored owner stays
     * sysadmin, yet eve's new ALLOW entry is kept and the change event still counts as a success.
     */
    @Test
    public void anOwnerChangeThroughSetPermissionsIsUndone() throws Exception {
        write("/vfs/a.txt", "a");
        PermissionsObject permissions = vfs.map("/vfs/a.txt", VFSOperation.GET_PERMISSIONS).getPermissions();
        ACL acl = permissions.getAccessControlList();
        acl.setResourceOwner("eve");
        acl.getResourceACE("eve", USER, ALLOW, true).setSeeFlag(true);
        vfs.map("/vfs/a.txt", VFSOperation.SET_PERMISSIONS).setPermissions(permissions);

        ACL saved = vfs.map("/vfs/a.txt", VFSOperation.GET_PERMISSIONS).getPermissions().getAccessControlList();
        assertEquals("sysadmin", saved.getResourceOwner());
        assertTrue(saved.containsResourceACE("eve", USER, ALLOW));
        assertEquals(VFSEventType.PERMISSIONS_CHANGE_EVENT, lastEvent().getVFSEventType());
        assertTrue(lastEvent().eventSucceeded());
    }

    /**
     * Covers two root-level changes, a grant and turning inheritance on; after each one the admin
     * lock list must be empty.
     */
    @Test
    public void settingPermissionsAtTheRootLeavesNothingLocked() throws Exception {
        grant("/vfs/", "staff", SEE);
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());

        PermissionsObject permissions = vfs.map("/vfs/", VFSOperation.GET_PERMISSIONS).getPermissions();
        permissions.getAccessControlList().setInheritPermissions(true);
        vfs.map("/vfs/", VFSOperation.SET_PERMISSIONS).setPermissions(permissions);
        assertTrue(lastEvent().eventSucceeded());
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }

    /**
     * Calls a separate manager directly so the refusal and its event can be seen without the
     * mapping layer.
     */
    @Test
    public void aRefusedChangeFiresAFailedEventAndUnlocks() throws Exception {
        write("/vfs/a.txt", "a");
        grant("/vfs/", "staff", SEE);
        PermissionsObject permissions = vfs.map("/vfs/a.txt", VFSOperation.GET_PERMISSIONS).getPermissions();
        VFSSecurityManager manager = new VFSSecurityManager(new VFSConfigSetup("/vfs/", root.getPath()).getVFSBaseRoot());
        VFSEventSupport support = new VFSEventSupport();
        support.addVFSEventListener(this);
        // bob holds staff, which the grant above gives only SEE on the root, so setPermissions
        // must throw AccessDeniedException.
        as("bob", "staff");
        try {
            manager.setPermissions(permissions, permissions.getResourceMapping(), support);
            fail();
        } catch (AccessDeniedException expected) {
        }
        assertEquals(VFSEventType.PERMISSIONS_CHANGE_EVENT, lastEvent().getVFSEventType());
        assertFalse(lastEvent().eventSucceeded());
        // An empty lock list after the refusal shows the failed change released any lock it took.
        as("sysadmin");
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }
}
