/*
 * Checks VFSMetadataFactory directly on a temporary path: saving and loading handlers, the
 * per-file lock, the admin lock controls, DTD validation and the command-line main. A load with
 * true gives a copy that cannot write. A load with false takes a lock that holds until
 * saveMetadata or forceUnlock, so a second locking load waits. The principal is set per test
 * through ThreadData because the admin calls check it.
 */
package org.cydatec.core.vfs.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.VFSUtils;
import org.cydatec.core.vfs.metadata.handlers.VFSFreevaluesHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSPermissionsHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSRedirectHandler;
import org.cydatec.core.vfs.security.ACL;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.GenericPrincipal;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSMetadataFactoryTest implements SecurityConstants {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path;

    @Before
    public void setUp() throws Exception {
        as("sysadmin");
        // path names the resource; its metadata lives beside it as path plus .metadata, and a.txt
        // itself is not created here.
        path = new File(folder.getRoot(), "a.txt").getPath();
    }

    private static void as(String name) {
        // No roles are given, so in the admin checks below sysadmin and joe differ only by name.
        ThreadData.setPrincipal(new GenericPrincipal(name, null, Arrays.asList(new String[0])));
    }

    private VFSMetadata saveFullMetadata() throws Exception {
        VFSMetadata metadata = VFSMetadataFactory.newMetadata(path);
        ((VFSRedirectHandler) metadata.getHandler("redirect")).setVirtualURL("/vfs/b/");
        ((VFSFreevaluesHandler) metadata.getHandler("freevalues")).put("colour", "red");
        // Requesting guid adds that handler to the saved set, so the load test has one to compare.
        metadata.getHandler("guid");
        ACL acl = new ACL("joe");
        acl.getResourceACE("staff", ROLE, ALLOW, true).setSeeFlag(true);
        ((VFSPermissionsHandler) metadata.getHandler("permissions")).setAccessControlList(acl);
        VFSMetadataFactory.saveMetadata(metadata);
        return metadata;
    }

    @Test
    public void savedMetadataLoadsBackTheSame() throws Exception {
        VFSMetadata saved = saveFullMetadata();
        // true asks for a read-only load, which is why canWrite is false below and no unlock
        // follows.
        VFSMetadata loaded = VFSMetadataFactory.loadMetadata(path, true);
        assertEquals("/vfs/b/", ((VFSRedirectHandler) loaded.getHandler("redirect")).getVirtualURL());
        // put returns the previous value, so "red" proves the free value survived the round trip.
        assertEquals("red", ((VFSFreevaluesHandler) loaded.getHandler("freevalues")).put("colour", "blue"));
        assertEquals(((VFSPermissionsHandler) saved.getHandler("permissions")).getAccessControlList(),
                ((VFSPermissionsHandler) loaded.getHandler("permissions")).getAccessControlList());
        assertEquals(VFSUtils.metadataToString(saved.getHandler("guid")),
                VFSUtils.metadataToString(loaded.getHandler("guid")));
        assertEquals(VFSUtils.metadataToString(saved.getHandler("timestamp")),
                VFSUtils.metadataToString(loaded.getHandler("timestamp")));
        assertFalse(loaded.canWrite());
    }

    @Test
    public void deletesOnlyWithTheLock() throws Exception {
        saveFullMetadata();
        try {
            VFSMetadataFactory.loadMetadata(path, true).delete();
            fail();
        } catch (VFSWriteWithoutLockException expected) {
        }
        // Only the locked load may delete. Its lock stays after delete and is released with
        // forceUnlock; otherwise it would stay in the lock list, which
        // onlySysadminListsAndUnlocksLocks expects to hold a single entry.
        VFSMetadata locked = VFSMetadataFactory.loadMetadata(path, false);
        assertTrue(locked.delete());
        VFSMetadataFactory.forceUnlock(locked);
        assertFalse(VFSMetadataFactory.exists(path));
    }

    /**
     * The timeout ends the test instead of letting it hang if the lock is not released.
     */
    @Test(timeout = 20000)
    public void aSecondThreadWaitsUntilTheHolderSaves() throws Exception {
        saveFullMetadata();
        VFSMetadata held = VFSMetadataFactory.loadMetadata(path, false);
        final VFSMetadata[] loaded = new VFSMetadata[1];
        Thread second = new Thread() {
            public void run() {
                try {
                    loaded[0] = VFSMetadataFactory.loadMetadata(path, false);
                    VFSMetadataFactory.saveMetadata(loaded[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ((VFSRedirectHandler) held.getHandler("redirect")).setVirtualURL("/vfs/c/");
        second.start();
        // After 300 ms the second thread must still be blocked in its locking load, since held has
        // not been saved.
        second.join(300);
        assertTrue(second.isAlive());
        // Saving releases the lock, so the second thread loads the just-saved redirect /vfs/c/ and
        // then saves, which releases its own lock.
        VFSMetadataFactory.saveMetadata(held);
        second.join();
        assertEquals("/vfs/c/", ((VFSRedirectHandler) loaded[0].getHandler("redirect")).getVirtualURL());
    }

    @Test
    public void onlySysadminListsAndUnlocksLocks() throws Exception {
        saveFullMetadata();
        // The lock is left held so the list has exactly this one entry, keyed by the metadata file
        // path, with the lock time as a Long.
        VFSMetadataFactory.loadMetadata(path, false);
        HashMap locks = VFSMetadataFactory.adminLockList();
        Long lockTime = (Long) locks.get(path + ".metadata");
        assertEquals(1, locks.size());

        as("joe");
        try {
            VFSMetadataFactory.adminLockList();
            fail();
        } catch (AccessDeniedException expected) {
        }
        try {
            VFSMetadataFactory.adminUnlock(path + ".metadata", lockTime.longValue());
            fail();
        } catch (AccessDeniedException expected) {
        }
        as("sysadmin");
        // adminUnlock needs the exact lock time: one millisecond less returns false and leaves the
        // lock in place.
        assertFalse(VFSMetadataFactory.adminUnlock(path + ".metadata", lockTime.longValue() - 1));
        assertTrue(VFSMetadataFactory.adminUnlock(path + ".metadata", lockTime.longValue()));
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }

    @Test
    public void validatesAgainstTheDTD() throws Exception {
        saveFullMetadata();
        // Validation is a static setting, so the finally block switches it back off for the other
        // tests.
        VFSMetadataFactory.setValidateXml(true);
        try {
            assertEquals("/vfs/b/", ((VFSRedirectHandler) VFSMetadataFactory.loadMetadata(path, true)
                    .getHandler("redirect")).getVirtualURL());
            File broken = new File(path + ".metadata");
            String xml = new String(Files.readAllBytes(broken.toPath()), "UTF-8");
            // Inserting an element the DTD does not define makes the file invalid while it stays
            // well-formed XML.
            Files.write(broken.toPath(), xml.replace("<guid", "<unknown/><guid").getBytes("UTF-8"));
            try {
                VFSMetadataFactory.loadMetadata(path, true);
                fail();
            } catch (VFSMetadataParseException expected) {
            }
        } finally {
            VFSMetadataFactory.setValidateXml(false);
        }
        // Neither the valid load nor the failed parse leaves a lock behind.
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }

    private String runMain(String... args) {
        // main prints to the standard streams, so both are captured into one buffer and restored
        // in finally even if main throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        System.setErr(new PrintStream(bytes));
        try {
            VFSMetadataFactory.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    public void theCommandLineWritesReadsModifiesAndDeletes() throws Exception {
        // Operation 0 writes a metadata file, 1 prints it, 2 changes the redirect and free values
        // while printing the old redirect, and 3 deletes it. The expected strings are those main
        // itself writes.
        runMain(path, "0");
        assertTrue(runMain(path, "1").contains("<redirect url=\"vfs://foo/bar/quux/wibble/\"/>"));
        String modified = runMain(path, "2");
        assertTrue(modified.contains("Redirect currently vfs://foo/bar/quux/wibble/"));
        assertTrue(runMain(path, "1").contains("<value key=\"wurble\">flub</value>"));
        assertTrue(runMain(path, "1").contains("vfs://yet/another/virtual/url/"));
        runMain(path, "3");
        assertFalse(VFSMetadataFactory.exists(path));
        // operation 3 ends with the lock still held, as its process ends anyway
        Long lockTime = (Long) VFSMetadataFactory.adminLockList().get(path + ".metadata");
        assertTrue(VFSMetadataFactory.adminUnlock(path + ".metadata", lockTime.longValue()));
        // With one argument main prints its usage line instead of acting.
        assertTrue(runMain(path).contains("Usage: VFSMetadataFactory <filename> <operation>"));
    }

    @Test
    public void handlersWithNothingToKeepAreNotWritten() throws Exception {
        // The handlers are requested but given no values.
        VFSMetadata metadata = VFSMetadataFactory.newMetadata(path);
        metadata.getHandler("redirect");
        metadata.getHandler("tooldir");
        VFSMetadataFactory.saveMetadata(metadata);
        String xml = new String(Files.readAllBytes(new File(path + ".metadata").toPath()), "UTF-8");
        assertFalse(xml.contains("redirect"));
        assertFalse(xml.contains("tooldir"));
        // Loading back still yields a redirect handler, empty, with a null URL.
        assertNull(((VFSRedirectHandler) VFSMetadataFactory.loadMetadata(path, true).getHandler("redirect"))
                .getVirtualURL());
    }
}
