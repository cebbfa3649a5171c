/*
 * Checks the string helpers that turn the [user], [users] and [common] markers into on-disk paths
 * and back, and the scans that list a directory's metadata files and subdirectories.
 */
package org.cydatec.core.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class VFSUtilsTest extends VFSTestSupport {

    @Test
    public void splicesMasksAndStripsTheSpaceMarkers() {
        as("joe");
        assertTrue(VFSUtils.isUserSpaceSpecific("/vfs/[users]/bob/"));
        assertFalse(VFSUtils.isUserSpaceSpecific("/vfs/users/"));
        // [user] is spliced with the current principal, joe, while [users]/bob names another
        // principal's space directly.
        assertEquals("/vfs/.bod-users/joe/a", VFSUtils.spliceUserSpaceInToPath("/vfs/[user]/a"));
        assertEquals("/vfs/.bod-users/bob/", VFSUtils.spliceUserSpaceInToPath("/vfs/[users]/bob/"));
        assertEquals("/vfs/[users]/joe/a", VFSUtils.maskUserSpaceRoot("/vfs/.bod-users/joe/a"));
        // Only a whole .bod-users path segment is masked; x.bod-users stays as it is.
        assertEquals("/vfs/x.bod-users/a", VFSUtils.maskUserSpaceRoot("/vfs/x.bod-users/a"));
        assertEquals("/vfs/a/", VFSUtils.stripOutCommonSpaceFlag("/vfs/[common]/a/"));
        assertEquals("/vfs/a/", VFSUtils.stripOutCommonSpaceFlag("/vfs/a/"));
    }

    @Test
    public void findsTheMetadataFilesAndSubdirectoriesOfADirectory() throws Exception {
        mkdir("/vfs/d/");
        mkdir("/vfs/d/sub/");
        write("/vfs/d/a.txt", "a");
        File dir = new File(root, "d");
        String prefix = dir.getPath() + "/";
        // With true, the directory's own .metadata is left out, leaving only a.txt's. Paths are
        // the directory path, a slash and the name.
        assertArrayEquals(new String[] { prefix + "a.txt.metadata" }, VFSUtils.getAllMetadataPaths(dir, true));
        assertArrayEquals(new String[] { prefix + ".metadata", prefix + "a.txt.metadata" },
                VFSUtils.getAllMetadataPaths(dir, false));
        // Subdirectory paths end with a slash.
        assertArrayEquals(new String[] { prefix + "sub/" }, VFSUtils.getAllSubdirectoryPaths(dir));
    }
}
