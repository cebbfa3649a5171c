/*
 * Checks directory listing through LIST_DIR and LIST_DIR_WITHOUT_REDIRECTS. The fixture holds two
 * files, a subdirectory, a soft link and a file denied to staff. JUnit runs VFSTestSupport's setup
 * first, so the fixture is built as sysadmin before staff is granted SEE and READ at /vfs/. Each
 * test then switches principal and compares the listed names as joined by names().
 */
package org.cydatec.core.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.cydatec.core.vfs.security.ACE;
import org.cydatec.core.vfs.security.PermissionsObject;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.junit.Before;
import org.junit.Test;

public class VFSDirListingMapperTest extends VFSTestSupport implements SecurityConstants {

    @Before
    public void fillDirectory() throws Exception {
        mkdir("/vfs/d/");
        mkdir("/vfs/d/sub/");
        write("/vfs/d/a.txt", "abc");
        write("/vfs/d/big.txt", "0123456789");
        write("/vfs/d/hidden.txt", "h");
        vfs.map("/vfs/d/link", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/d/a.txt");
        grant("/vfs/", "staff", SEE, READ);
        // hidden.txt refuses staff whatever it inherits
        PermissionsObject permissions = vfs.map("/vfs/d/hidden.txt", VFSOperation.GET_PERMISSIONS).getPermissions();
        ACE deny = permissions.getAccessControlList().getResourceACE("staff", ROLE, DENY, true);
        deny.setSeeFlag(true);
        vfs.map("/vfs/d/hidden.txt", VFSOperation.SET_PERMISSIONS).setPermissions(permissions);
    }

    /**
     * Joins entry names with single spaces and trims the trailing one, so an empty listing gives
     * the empty string; directory names keep the trailing slash that getName returns.
     */
    private static String names(VFSDirEntry[] entries) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < entries.length; i++) {
            names.append(entries[i].getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void listsWithRedirectsFollowingSoftLinks() throws Exception {
        as("bob", "staff");
        // With 5 as the second argument, a.txt (3 bytes) carries an MD5 value and big.txt (10
        // bytes) does not. The link is listed under its own name but reports the size and resolved
        // path of a.txt.
        VFSDirEntry[] entries = vfs.map("/vfs/d/", VFSOperation.LIST_DIR).listDir(VFSOperation.EXISTS, 5);
        assertEquals("a.txt big.txt link sub/", names(entries));
        assertEquals("/vfs/d/a.txt", entries[2].getVFSMapEntry().getVirtualResolved());
        assertEquals(3, entries[2].getSize());
        assertNotNull(entries[0].getMD5Value());
        assertEquals(10, entries[1].getSize());
        assertNull(entries[1].getMD5Value());
        assertEquals("/vfs/d/sub/", entries[3].getVFSMapEntry().getVirtualResolved());
    }

    @Test
    public void listsWithoutRedirectsLeavingSoftLinksOut() throws Exception {
        as("bob", "staff");
        VFSDirEntry[] entries = vfs.map("/vfs/d/", VFSOperation.LIST_DIR_WITHOUT_REDIRECTS)
                .listDirWithoutRedirects(VFSOperation.EXISTS, 0);
        assertEquals("a.txt big.txt sub/", names(entries));
        assertNull(entries[0].getMD5Value());
    }

    @Test
    public void keepsOnlyChildrenThatAllowTheOperation() throws Exception {
        as("sysadmin");
        assertEquals("a.txt big.txt hidden.txt link sub/",
                names(vfs.map("/vfs/d/", VFSOperation.LIST_DIR).listDir(VFSOperation.EXISTS)));
        as("bob", "staff");
        // Every child refuses bob a write stream, so the listing comes back empty rather than
        // failing.
        assertEquals("", names(vfs.map("/vfs/d/", VFSOperation.LIST_DIR).listDir(VFSOperation.OPEN_WRITE_STREAM)));
    }

    @Test
    public void leavesOutBrokenLinksAndChildrenWithoutMetadata() throws Exception {
        // Deleting big.txt and then moving a.txt away leaves both link and broken dangling.
        // stray.txt is made straight on disk, so it has no metadata file. The expected listing
        // keeps only children that have metadata and a live target.
        vfs.map("/vfs/d/big.txt", VFSOperation.DELETE_FILE).deleteResource();
        vfs.map("/vfs/d/broken", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/d/a.txt");
        vfs.map("/vfs/d/a.txt", VFSOperation.MOVE).moveResource("b.txt");
        new java.io.File(root, "d/stray.txt").createNewFile();
        assertEquals("b.txt hidden.txt sub/",
                names(vfs.map("/vfs/d/", VFSOperation.LIST_DIR).listDir(VFSOperation.EXISTS)));
    }
}
