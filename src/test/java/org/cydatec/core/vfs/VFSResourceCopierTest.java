/*
 * Checks COPY and MOVE of files, directories and soft links, the auditor events they fire, and the
 * refusals for targets that exist or cannot be made. The fixture, made as sysadmin, holds a.txt
 * with a free value so its metadata is not empty, a subdirectory with one file, and a soft link to
 * a.txt. Tests check both reads through the VFS and the raw files under root.
 */
package org.cydatec.core.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.junit.Before;
import org.junit.Test;

public class VFSResourceCopierTest extends VFSTestSupport {

    @Before
    public void fill() throws Exception {
        mkdir("/vfs/src/");
        mkdir("/vfs/src/sub/");
        mkdir("/vfs/dst/");
        write("/vfs/src/a.txt", "abc");
        write("/vfs/src/sub/b.txt", "b");
        vfs.map("/vfs/src/a.txt", VFSOperation.PUT_FREEVALUE).putMetadataFreevalue("k", "v");
        vfs.map("/vfs/src/link", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/src/a.txt");
    }

    @Test
    public void copiesFilesDirectoriesAndSoftLinksWithTheirMetadata() throws Exception {
        vfs.map("/vfs/src/a.txt", VFSOperation.COPY).copyResource("/vfs/dst/a.txt");
        assertEquals(VFSEventType.RESOURCE_COPIED_EVENT, lastEvent().getVFSEventType());
        assertEquals("/vfs/dst/a.txt", lastEvent().getNewVirtualResolvedPath());
        assertTrue(lastEvent().eventSucceeded());
        assertEquals("abc", read("/vfs/dst/a.txt"));
        // The metadata file is reproduced byte for byte, free value included, beside the new file.
        assertEquals(file("src/a.txt.metadata"), file("dst/a.txt.metadata"));

        // A target without a leading slash resolves against the source's directory, giving
        // /vfs/src/relative.txt.
        vfs.map("/vfs/src/a.txt", VFSOperation.COPY).copyResource("relative.txt");
        assertEquals("abc", read("/vfs/src/relative.txt"));

        vfs.map("/vfs/src/sub/", VFSOperation.COPY).copyResource("/vfs/dst/sub2/");
        assertEquals("b", read("/vfs/dst/sub2/b.txt"));
        assertEquals(file("src/sub/.metadata"), file("dst/sub2/.metadata"));

        // A soft link is copied as a link: the copy keeps the same target, no data file appears at
        // dst/link, and the source content is unchanged.
        vfs.map("/vfs/src/link", VFSOperation.COPY).copyResource("/vfs/dst/link");
        assertEquals("/vfs/src/a.txt", vfs.map("/vfs/dst/link", VFSOperation.GET_FILE_SOFT_LINK).getSoftLink());
        assertFalse(new File(root, "dst/link").exists());
        assertEquals("abc", read("/vfs/src/a.txt"));
    }

    @Test
    public void movesFilesDirectoriesAndSoftLinks() throws Exception {
        // The link is moved before a.txt, so reading it at its new place still reaches the
        // content; after the move of a.txt below it would dangle.
        vfs.map("/vfs/src/link", VFSOperation.MOVE).moveResource("/vfs/dst/link");
        assertEquals("abc", read("/vfs/dst/link"));
        assertFalse(new File(root, "src/link.metadata").exists());

        String metadata = file("src/a.txt.metadata");
        vfs.map("/vfs/src/a.txt", VFSOperation.MOVE).moveResource("/vfs/dst/a.txt");
        assertEquals(VFSEventType.RESOURCE_MOVED_EVENT, lastEvent().getVFSEventType());
        assertEquals("abc", read("/vfs/dst/a.txt"));
        assertEquals(metadata, file("dst/a.txt.metadata"));
        assertFalse(new File(root, "src/a.txt").exists() || new File(root, "src/a.txt.metadata").exists());

        // moved/ is relative to the source's parent, so sub lands at /vfs/src/moved/ and the old
        // directory is gone from disk.
        vfs.map("/vfs/src/sub/", VFSOperation.MOVE).moveResource("moved/");
        assertEquals("b", read("/vfs/src/moved/b.txt"));
        assertFalse(new File(root, "src/sub").exists());
    }

    @Test
    public void refusesTargetsThatExistOrCannotBeCreated() throws Exception {
        write("/vfs/dst/a.txt", "other");
        try {
            // An existing target makes MOVE fail with VFSException, and the event recorded is a
            // failed one.
            vfs.map("/vfs/src/a.txt", VFSOperation.MOVE).moveResource("/vfs/dst/a.txt");
            fail();
        } catch (VFSException expected) {
        }
        assertFalse(lastEvent().eventSucceeded());
        try {
            // A target under a directory that does not exist is refused as access denied rather
            // than created.
            vfs.map("/vfs/src/a.txt", VFSOperation.COPY).copyResource("/vfs/missing/a.txt");
            fail();
        } catch (AccessDeniedException expected) {
        }
        assertFalse(lastEvent().eventSucceeded());
        // Staff gets SEE and MANAGE at /vfs/, which the next call shows is not enough for bob to
        // copy.
        grant("/vfs/", "staff", SecurityConstants.SEE, SecurityConstants.MANAGE);
        as("bob", "staff");
        try {
            vfs.map("/vfs/src/a.txt", VFSOperation.COPY).copyResource("/vfs/dst/b.txt");
            fail();
        } catch (AccessDeniedException expected) {
        }
        // Back as sysadmin, the checks show that none of the refused calls changed the disk.
        as("sysadmin");
        assertEquals("other", read("/vfs/dst/a.txt"));
        assertTrue(new File(root, "src/a.txt").exists());
        assertFalse(new File(root, "dst/b.txt").exists());
    }
}
