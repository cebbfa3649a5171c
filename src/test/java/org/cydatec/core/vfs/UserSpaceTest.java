/*
 * Checks how the VFS maps the marker [user] (the current principal's space) and [users] (all
 * spaces) onto the hidden .bod-users directory under the root. Each test switches principal with
 * as(), acts through the VFS, then checks the virtual paths reported back and the files and
 * .metadata written on disk.
 */
package org.cydatec.core.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.junit.Test;

public class UserSpaceTest extends VFSTestSupport implements SecurityConstants {

    @Test
    public void aPrincipalsOwnSpaceIsMadeOnFirstUse() throws Exception {
        grant("/vfs/", "staff", SEE, READ);
        as("joe", "staff");
        write("/vfs/[user]/notes.txt", "joe's");
        assertEquals("joe's", file(".bod-users/joe/notes.txt"));
        VFSMapEntry mapping = vfs.map("/vfs/[user]/notes.txt", VFSOperation.OPEN_WRITE_STREAM).getVFSMapEntry();
        // The resolved virtual path names the space through [users]/joe rather than the on-disk
        // .bod-users directory.
        assertEquals("/vfs/[users]/joe/notes.txt", mapping.getVirtualResolved());
        assertEquals("joe", vfs.map("/vfs/[user]/notes.txt", VFSOperation.GET_PERMISSIONS).getPermissions()
                .getAccessControlList().getResourceOwner());
        VFSDirEntry[] entries = vfs.map("/vfs/[user]/", VFSOperation.LIST_DIR).listDir(VFSOperation.EXISTS);
        assertEquals(1, entries.length);
        assertEquals("notes.txt", entries[0].getName());

        as("sysadmin");
        assertEquals("joe's", read("/vfs/[users]/joe/notes.txt"));
        as("bob", "staff");
        // Another staff member reads joe's file through the READ inherited from /vfs/, but opening
        // it for writing is refused.
        assertEquals("joe's", read("/vfs/[users]/joe/notes.txt"));
        try {
            vfs.map("/vfs/[users]/joe/notes.txt", VFSOperation.OPEN_WRITE_STREAM);
            fail();
        } catch (AccessDeniedException expected) {
        }
    }

    @Test
    public void theRootOfAllUserSpacesIsMadeOnceAndOwnedAsTheRoot() throws Exception {
        as("joe");
        vfs.map("/vfs/[user]/x.txt", VFSOperation.CREATE_FILE);
        // The modification time of the shared root's metadata shows whether bob's first use
        // remakes it.
        long made = new File(root, ".bod-users/.metadata").lastModified();
        as("bob");
        vfs.map("/vfs/[user]/x.txt", VFSOperation.CREATE_FILE);
        assertEquals(made, new File(root, ".bod-users/.metadata").lastModified());
        assertTrue(file(".bod-users/.metadata").contains("resource_owner=\"sysadmin\""));
        assertTrue(file(".bod-users/joe/.metadata").contains("resource_owner=\"joe\""));
        assertTrue(file(".bod-users/bob/.metadata").contains("resource_owner=\"bob\""));
    }
}
