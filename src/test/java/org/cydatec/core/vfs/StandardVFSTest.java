/*
 * Exercises the standard VFS end to end over a physical directory tree: mapping through base
 * mappings, redirects and soft links, refusals, the life cycles of files, directories and links,
 * rights inherited from the root, ownership, free values, event listeners and the mapper cache.
 * Tests use helpers from VFSTestSupport to write, read and create resources as the current
 * principal, switch principal with as, grant rights and read raw metadata files. Several tests end
 * by checking that the admin lock list is empty, including after a failed operation.
 */
package org.cydatec.core.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.cydatec.core.vfs.auditor.VFSEvent;
import org.cydatec.core.vfs.auditor.VFSEventListener;
import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.cydatec.core.vfs.security.SecurityUtils;
import org.cydatec.core.vfs.security.ShadowFileException;
import org.junit.Test;

public class StandardVFSTest extends VFSTestSupport implements SecurityConstants {

    /**
     * Passes only when mapping the path for the operation throws AccessDeniedException; a
     * successful map fails the test.
     */
    private void assertRefused(String path, VFSOperation op) throws Exception {
        try {
            vfs.map(path, op);
            fail(path + " mapped for " + op);
        } catch (AccessDeniedException expected) {
        }
    }

    @Test
    public void startGivesTheRootMetadataOwnedByTheStarter() throws Exception {
        // The root's metadata names the starting principal as owner, and a config setup whose
        // physical root does not exist is refused when it is constructed.
        assertTrue(file(".metadata").contains("resource_owner=\"sysadmin\""));
        try {
            new VFSConfigSetup("/vfs/", new File(root, "missing").getPath());
            fail();
        } catch (VFSInitialisationException expected) {
        }
    }

    @Test
    public void mapsThroughBaseMappingsRedirectsAndSoftLinks() throws Exception {
        mkdir("/vfs/a/");
        mkdir("/vfs/a/deep/");
        mkdir("/vfs/b/");
        write("/vfs/a/deep/x.txt", "deep");
        write("/vfs/b/y.txt", "why");
        VFSConfigSetup setup = new VFSConfigSetup("/vfs/", root.getPath());
        // Two physical directories sit under the same virtual path; x.txt lies only in a/deep, so
        // the read shows it is found there.
        setup.addBaseMapping("/vfs/short/", new File(root, "a/deep").getPath());
        setup.addBaseMapping("/vfs/short/", new File(root, "b").getPath());
        StandardVFS mapped = new StandardVFS(setup);
        assertEquals("deep", readAll(mapped.map("/vfs/short/x.txt", VFSOperation.OPEN_READ_STREAM).openForRead()));

        // After a/ redirects to b/, b's y.txt reads through a/, while a/deep, which lies in a's
        // own physical directory, still resolves there.
        vfs.map("/vfs/a/", VFSOperation.SET_REDIRECT).setRedirect("/vfs/b/", false);
        assertEquals("why", read("/vfs/a/y.txt"));
        assertEquals("deep", read("/vfs/a/deep/x.txt"));

        vfs.map("/vfs/link", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/b/y.txt");
        MappedObject link = vfs.map("/vfs/link", VFSOperation.OPEN_READ_STREAM);
        // The link's resolved virtual path is its target's, and reading the link gives the
        // target's content.
        assertEquals("/vfs/b/y.txt", link.getVFSMapEntry().getVirtualResolved());
        assertEquals("why", readAll(link.openForRead()));
    }

    @Test
    public void refusesMissingPathsRefusedOperationsAndOperationsNotRequested() throws Exception {
        write("/vfs/a.txt", "a");
        // A path that does not exist and a path outside /vfs/ are both refused, and bob, with no
        // rights granted, may not read.
        assertRefused("/vfs/missing.txt", VFSOperation.EXISTS);
        assertRefused("/elsewhere/a.txt", VFSOperation.EXISTS);
        as("bob");
        assertRefused("/vfs/a.txt", VFSOperation.OPEN_READ_STREAM);
        as("sysadmin");
        // A mapped object allows only the operation it was mapped for, so openForRead on an object
        // mapped for EXISTS throws OperationNotRequestedError.
        try {
            vfs.map("/vfs/a.txt", VFSOperation.EXISTS).openForRead();
            fail();
        } catch (OperationNotRequestedError expected) {
        }
    }

    @Test
    public void writesCreatesOverwritesAndAppends() throws Exception {
        // The first write creates the file, fires FILE_CREATED_EVENT and writes metadata that
        // names the writer as owner.
        write("/vfs/a.txt", "one");
        assertEquals(VFSEventType.FILE_CREATED_EVENT, lastEvent().getVFSEventType());
        assertTrue(lastEvent().eventSucceeded());
        assertTrue(file("a.txt.metadata").contains("resource_owner=\"sysadmin\""));

        // openForWrite(true) appends. The FILE_MODIFIED_EVENT is checked after close, the point
        // where VFSOutputStream saves the metadata and releases its lock.
        OutputStream out = vfs.map("/vfs/a.txt", VFSOperation.OPEN_WRITE_STREAM).openForWrite(true);
        out.write("+two".getBytes("UTF-8"));
        out.close();
        assertEquals(VFSEventType.FILE_MODIFIED_EVENT, lastEvent().getVFSEventType());
        assertEquals("one+two", read("/vfs/a.txt"));

        write("/vfs/a.txt", "new");
        assertEquals("new", read("/vfs/a.txt"));

        mkdir("/vfs/d/");
        // Opening a directory for writing fails with IOException, and the empty admin lock list
        // shows the failure left no lock behind.
        try {
            vfs.map("/vfs/d/", VFSOperation.OPEN_WRITE_STREAM).openForWrite();
            fail();
        } catch (IOException expected) {
        }
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }

    @Test
    public void shadowFilesNeedTheShadowRightAndTheCreateRight() throws Exception {
        mkdir("/vfs/d/");
        // The shadowers role gets SEE and SHADOW but no create right.
        grant("/vfs/", "shadowers", SEE, SHADOW);
        as("eve");
        // eve has no shadow right, so mapping a shadow file throws ShadowFileException.
        try {
            vfs.map("/vfs/d/s.txt", VFSOperation.CREATE_SHADOW_FILE);
            fail();
        } catch (ShadowFileException expected) {
        }
        as("bob", "shadowers");
        // bob can map the shadow file through the role but may not write it without the create
        // right, and no physical file appears.
        MappedObject shadow = vfs.map("/vfs/d/s.txt", VFSOperation.CREATE_SHADOW_FILE);
        try {
            shadow.openForWrite();
            fail();
        } catch (AccessDeniedException expected) {
        }
        assertFalse(new File(root, "d/s.txt").exists());
    }

    @Test
    public void readsWithTheMD5Limit() throws Exception {
        write("/vfs/a.txt", "abc");
        MappedObject file = vfs.map("/vfs/a.txt", VFSOperation.OPEN_READ_STREAM);
        // With a limit of 3 on a 3-byte file, the digest covers the whole file and the stream
        // still gives the content afterwards.
        InputStream in = file.calculateMD5AndOpenForRead(3);
        assertEquals("90 01 50 98 3C D2 4F B0 D6 96 3F 7D 28 E1 7F 72 ",
                SecurityUtils.byteArrayToString(file.getMD5Value()));
        assertEquals("abc", readAll(in));
        assertEquals(VFSEventType.FILE_READ_EVENT, lastEvent().getVFSEventType());

        // The test expects no digest to be kept with a limit of 2 or of 0.
        file = vfs.map("/vfs/a.txt", VFSOperation.OPEN_READ_STREAM);
        file.calculateMD5AndOpenForRead(2).close();
        assertNull(file.getMD5Value());
        file.calculateMD5AndOpenForRead(0).close();
        assertNull(file.getMD5Value());

        mkdir("/vfs/d/");
        // Reading a directory fails with IOException, the read event is still fired and marked as
        // failed, and no lock remains.
        try {
            vfs.map("/vfs/d/", VFSOperation.OPEN_READ_STREAM).openForRead();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(lastEvent().eventSucceeded());
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }

    @Test
    public void createsAndDeletesDirectoriesAndFiles() throws Exception {
        // createDirectory returns true for a new directory named without a trailing slash and
        // false when the directory exists already.
        assertTrue(vfs.map("/vfs/d", VFSOperation.CREATE_DIR).createDirectory());
        assertFalse(vfs.map("/vfs/d/", VFSOperation.CREATE_DIR).createDirectory());
        write("/vfs/d/a.txt", "a");

        // A directory that holds a file is not deleted and keeps its metadata. Deleting the file
        // also removes its metadata, and the empty directory can then be deleted together with its
        // physical directory.
        assertFalse(vfs.map("/vfs/d/", VFSOperation.DELETE_DIR).deleteResource());
        assertTrue(new File(root, "d/.metadata").exists());
        assertTrue(vfs.map("/vfs/d/a.txt", VFSOperation.DELETE_FILE).deleteResource());
        assertFalse(new File(root, "d/a.txt.metadata").exists());
        assertTrue(vfs.map("/vfs/d/", VFSOperation.DELETE_DIR).deleteResource());
        assertFalse(new File(root, "d").exists());
        assertEquals(VFSEventType.DIRECTORY_DELETED_EVENT, lastEvent().getVFSEventType());
    }

    @Test
    public void setsGetsAndRemovesDirectoryRedirects() throws Exception {
        mkdir("/vfs/a/");
        mkdir("/vfs/b/");
        // A target given without a trailing slash comes back with one, and the tool flag writes
        // the empty tooldir element.
        vfs.map("/vfs/a/", VFSOperation.SET_REDIRECT).setRedirect("/vfs/b", true);
        assertEquals("/vfs/b/", vfs.map("/vfs/a/", VFSOperation.GET_REDIRECT).getRedirect());
        assertTrue(file("a/.metadata").contains("<tooldir/>"));
        assertEquals(VFSEventType.DIR_REDIRECT_ADDED_EVENT, lastEvent().getVFSEventType());

        // A redirect to a path that does not exist is refused with VFSRedirectException.
        try {
            vfs.map("/vfs/a/", VFSOperation.SET_REDIRECT).setRedirect("/vfs/missing/", false);
            fail();
        } catch (VFSRedirectException expected) {
        }
        // removeRedirect returns the old target; after it, no redirect is held and the tooldir
        // element is gone, since it is written only while the flag is set.
        assertEquals("/vfs/b/", vfs.map("/vfs/a/", VFSOperation.REMOVE_REDIRECT).removeRedirect());
        assertNull(vfs.map("/vfs/a/", VFSOperation.GET_REDIRECT).getRedirect());
        assertFalse(file("a/.metadata").contains("tooldir"));
    }

    @Test
    public void setsChangesGetsAndDeletesSoftLinks() throws Exception {
        mkdir("/vfs/d/");
        write("/vfs/one.txt", "1");
        write("/vfs/two.txt", "2");
        vfs.map("/vfs/link", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/one.txt");
        assertEquals(VFSEventType.FILE_SOFT_LINK_CREATED_EVENT, lastEvent().getVFSEventType());
        // Changing an existing link fires FILE_SOFT_LINK_MODIFIED_EVENT with the previous target
        // as its old value.
        vfs.map("/vfs/link", VFSOperation.SET_FILE_SOFT_LINK).setSoftLink("/vfs/two.txt");
        assertEquals(VFSEventType.FILE_SOFT_LINK_MODIFIED_EVENT, lastEvent().getVFSEventType());
        assertEquals("/vfs/one.txt", lastEvent().getOldValue());
        assertEquals("/vfs/two.txt", vfs.map("/vfs/link", VFSOperation.GET_FILE_SOFT_LINK).getSoftLink());
        assertEquals("2", read("/vfs/link"));

        // A soft link may not point at a directory or replace an existing file, and the file's
        // content is unchanged after the refusal.
        try {
            vfs.map("/vfs/dirlink", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/d/");
            fail();
        } catch (VFSRedirectException expected) {
        }
        try {
            vfs.map("/vfs/one.txt", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/two.txt");
            fail();
        } catch (VFSRedirectException expected) {
        }
        assertEquals("1", read("/vfs/one.txt"));

        // A soft link is only its metadata file, so deleting the link removes link.metadata.
        assertTrue(vfs.map("/vfs/link", VFSOperation.DELETE_FILE_SOFT_LINK).deleteSoftLink());
        assertFalse(new File(root, "link.metadata").exists());
        assertTrue(VFSMetadataFactory.adminLockList().isEmpty());
    }

    @Test
    public void brokenSoftLinksSurfaceAsBrokenRedirects() throws Exception {
        write("/vfs/one.txt", "1");
        vfs.map("/vfs/link", VFSOperation.CREATE_FILE_SOFT_LINK).setSoftLink("/vfs/one.txt");
        // Deleting the target leaves the link dangling, so mapping the link afterwards throws
        // VFSBrokenRedirectException.
        vfs.map("/vfs/one.txt", VFSOperation.DELETE_FILE).deleteResource();
        try {
            vfs.map("/vfs/link", VFSOperation.OPEN_READ_STREAM);
            fail();
        } catch (VFSBrokenRedirectException expected) {
        }
    }

    @Test
    public void rightsGivenAtTheRootReachTheResourcesBelow() throws Exception {
        mkdir("/vfs/d/");
        write("/vfs/d/a.txt", "a");
        // Rights granted to a role on /vfs/ reach d/a.txt, whose metadata file records an
        // inherited entry.
        grant("/vfs/", "staff", SEE, READ);
        assertTrue(file("d/a.txt.metadata").contains("inherited=\"2\""));

        // Through the staff role, SEE and READ allow reading only: writing, creating and taking
        // ownership are refused. eve, who is not in the role, may not read.
        as("bob", "staff");
        assertEquals("a", read("/vfs/d/a.txt"));
        assertRefused("/vfs/d/a.txt", VFSOperation.OPEN_WRITE_STREAM);
        assertRefused("/vfs/d/b.txt", VFSOperation.CREATE_FILE);
        assertRefused("/vfs/d/a.txt", VFSOperation.TAKE_OWNERSHIP);
        as("eve");
        assertRefused("/vfs/d/a.txt", VFSOperation.OPEN_READ_STREAM);
    }

    @Test
    public void ownershipIsTaken() throws Exception {
        write("/vfs/a.txt", "a");
        grant("/vfs/", "staff", SEE, TAKE_OWNERSHIP);
        as("bob", "staff");
        // The ownership event carries the previous owner as its old value, and the metadata file
        // names the new owner.
        vfs.map("/vfs/a.txt", VFSOperation.TAKE_OWNERSHIP).takeOwnershipOfResource();
        assertEquals(VFSEventType.RESOURCE_OWNERSHIP_CHANGE_EVENT, lastEvent().getVFSEventType());
        assertEquals("sysadmin", lastEvent().getOldValue());
        assertTrue(file("a.txt.metadata").contains("resource_owner=\"bob\""));
    }

    @Test
    public void keepsFreeValuesInTheMetadataFile() throws Exception {
        write("/vfs/a.txt", "a");
        // put returns the key's previous value, null the first time. The value is stored as a
        // keyed value element, and remove returns it and drops it from the file.
        assertNull(vfs.map("/vfs/a.txt", VFSOperation.PUT_FREEVALUE).putMetadataFreevalue("colour", "red"));
        assertEquals("red", vfs.map("/vfs/a.txt", VFSOperation.PUT_FREEVALUE).putMetadataFreevalue("colour", "blue"));
        assertTrue(file("a.txt.metadata").contains("<value key=\"colour\">blue</value>"));
        assertEquals("blue", vfs.map("/vfs/a.txt", VFSOperation.PUT_FREEVALUE).removeMetadataFreevalue("colour"));
        assertFalse(file("a.txt.metadata").contains("colour"));
    }

    @Test
    public void listenersForAllAndForOneTypeAreAddedAndRemoved() throws Exception {
        final List created = new ArrayList();
        VFSEventListener typed = new VFSEventListener() {
            public void vfsEventFired(VFSEvent evt) {
                created.add(evt);
            }
        };
        // A listener added for one event type hears only that type: creating d/ reaches it, but
        // writing a.txt does not, while the test's own listener for all types hears both.
        vfs.addVFSEventListener(VFSEventType.DIRECTORY_CREATED_EVENT, typed);
        mkdir("/vfs/d/");
        write("/vfs/d/a.txt", "a");
        assertEquals(1, created.size());
        VFSEvent evt = (VFSEvent) created.get(0);
        assertEquals("sysadmin", evt.getPrincipalName());
        // A creation event has no old path, and its new path is the created directory with a
        // trailing slash.
        assertNull(evt.getOldVirtualSourcePath());
        assertEquals("/vfs/d/", evt.getNewVirtualResolvedPath());
        assertEquals(2, events.size());

        // Once both listeners are removed, a further mkdir reaches neither list.
        vfs.removeVFSEventListener(VFSEventType.DIRECTORY_CREATED_EVENT, typed);
        vfs.removeVFSEventListener(this);
        mkdir("/vfs/e/");
        assertEquals(1, created.size());
        assertEquals(2, events.size());
    }

    @Test
    public void aRedirectChangeClearsTheMapperCache() throws Exception {
        mkdir("/vfs/a/");
        mkdir("/vfs/b/");
        MappedObject dir = vfs.map("/vfs/a/", VFSOperation.SET_REDIRECT);
        // The mapper's private cache is reached by reflection so the entry can be placed in it
        // directly; setting a redirect must then evict that entry.
        java.lang.reflect.Field field = VFSMapper.class.getDeclaredField("vfsCache");
        field.setAccessible(true);
        VFSMapperCache cache = (VFSMapperCache) field.get(vfs.getVFSMapper());
        cache.add(dir.getVFSMapEntry());
        dir.setRedirect("/vfs/b/", false);
        assertFalse(cache.isCached("/vfs/a/"));
    }

    @Test
    public void tidyCacheCutsACacheOverItsLimitBackToIt() throws Exception {
        // The limit and expiry are static, so they are saved here and restored in the finally
        // block, keeping other tests unaffected.
        int limit = VFSMapperCache.CACHE_LIMIT;
        long expiry = VFSMapperCache.CACHED_EXPIRY_TIME;
        try {
            VFSMapperCache cache = new VFSMapperCache();
            VFSMapperCache.CACHE_LIMIT = 2;
            VFSMapperCache.CACHED_EXPIRY_TIME = 200;
            // The first entry waits 400 ms, past the 200 ms expiry, and the three later entries
            // are added 5 ms apart so their ages differ.
            cache.add(new VFSMapEntry("/vfs/old", "/vfs/old", "old"));
            Thread.sleep(400);
            String[] fresh = { "/vfs/1", "/vfs/2", "/vfs/3" };
            for (int i = 0; i < fresh.length; i++) {
                cache.add(new VFSMapEntry(fresh[i], fresh[i], fresh[i]));
                Thread.sleep(5);
            }
            // Tidying is expected to drop the expired entry and then the oldest fresh one, leaving
            // two entries, which is the limit.
            cache.tidyCache();
            assertFalse(cache.isCached("/vfs/old"));
            assertFalse(cache.isCached("/vfs/1"));
            assertTrue(cache.isCached("/vfs/2") && cache.isCached("/vfs/3"));
        } finally {
            VFSMapperCache.CACHE_LIMIT = limit;
            VFSMapperCache.CACHED_EXPIRY_TIME = expiry;
        }
    }
}
