/*
 * Base for the VFS tests. Each test gets a new StandardVFS mounted at /vfs/ over a temporary
 * directory. The helpers wrap the VFS pattern in which map(path, operation) is called with the
 * operation about to be done and the returned object then performs it. The VFS's events reach
 * vfsEventFired, so a test can inspect the most recent one.
 */
package org.cydatec.core.vfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.auditor.VFSEvent;
import org.cydatec.core.vfs.auditor.VFSEventListener;
import org.cydatec.core.vfs.security.ACE;
import org.cydatec.core.vfs.security.GenericPrincipal;
import org.cydatec.core.vfs.security.PermissionsObject;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A VFS over a fresh directory, started by sysadmin, that records its events.
 */
public abstract class VFSTestSupport implements VFSEventListener {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File root;
    protected StandardVFS vfs;
    /**
     * Raw list of VFSEvent objects in firing order, filled by vfsEventFired.
     */
    protected List events = new ArrayList();

    @Before
    public void startVFS() throws Exception {
        // The principal is set before StandardVFS is constructed, so whatever the constructor does
        // runs as sysadmin.
        as("sysadmin");
        root = folder.newFolder("root");
        vfs = new StandardVFS(new VFSConfigSetup("/vfs/", root.getPath()));
        vfs.addVFSEventListener(this);
    }

    public void vfsEventFired(VFSEvent evt) {
        events.add(evt);
    }

    /**
     * With no event fired yet, get(-1) throws IndexOutOfBoundsException.
     */
    protected VFSEvent lastEvent() {
        return (VFSEvent) events.get(events.size() - 1);
    }

    /**
     * Replaces the current thread's principal; with no roles given, as for sysadmin in startVFS,
     * the role list is empty.
     */
    protected static void as(String name, String... roles) {
        ThreadData.setPrincipal(new GenericPrincipal(name, null, Arrays.asList(roles)));
    }

    protected void mkdir(String path) throws Exception {
        vfs.map(path, VFSOperation.CREATE_DIR).createDirectory();
    }

    protected void write(String path, String text) throws Exception {
        OutputStream out = vfs.map(path, VFSOperation.CREATE_FILE).openForWrite();
        // Text is stored as UTF-8, matching readAll and file().
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    protected String read(String path) throws Exception {
        return readAll(vfs.map(path, VFSOperation.OPEN_READ_STREAM).openForRead());
    }

    protected static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        // Copies until read returns no bytes, then closes the stream itself, so callers pass it
        // straight from openForRead.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    protected String file(String relativePath) throws Exception {
        // Reads raw bytes under root, bypassing the VFS and its permissions, to check what landed
        // on disk, such as .metadata files.
        return new String(Files.readAllBytes(new File(root, relativePath).toPath()), "UTF-8");
    }

    /** As sysadmin, gives a role an ALLOW ACE with the flags at a directory. */
    protected void grant(String dir, String role, int... flags) throws Exception {
        // The whole permissions object is fetched, the ACE edited in place inside it, and the
        // object written back with SET_PERMISSIONS.
        PermissionsObject permissions = vfs.map(dir, VFSOperation.GET_PERMISSIONS).getPermissions();
        ACE ace = permissions.getAccessControlList().getResourceACE(role, SecurityConstants.ROLE,
                SecurityConstants.ALLOW, true);
        for (int i = 0; i < flags.length; i++) {
            ace.setPermissionFlag(flags[i], true);
        }
        vfs.map(dir, VFSOperation.SET_PERMISSIONS).setPermissions(permissions);
    }
}
