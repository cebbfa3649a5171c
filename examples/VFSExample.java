/*
 * Drives one StandardVFS end to end from main. The thread's principal is set first, because the
 * VFS reads it when it builds missing root metadata and when it checks each operation. Every step
 * maps a virtual path for exactly one VFSOperation, then calls the method of that operation on the
 * returned MappedObject. The anonymous listener prints each event the VFS reports along the way.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.MappedObject;
import org.cydatec.core.vfs.StandardVFS;
import org.cydatec.core.vfs.VFSConfigSetup;
import org.cydatec.core.vfs.VFSDirEntry;
import org.cydatec.core.vfs.VFSOperation;
import org.cydatec.core.vfs.auditor.VFSEvent;
import org.cydatec.core.vfs.auditor.VFSEventListener;
import org.cydatec.core.vfs.security.GenericPrincipal;
import org.cydatec.core.vfs.security.SecurityUtils;

/**
 * Plays the application that hosts the VFS: starts one over a directory as
 * sysadmin, writes a file into a new directory, reads it back and lists it.
 * Run after the build: java -cp target/classes examples/VFSExample.java DIR
 */
public class VFSExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: VFSExample <an empty directory>");
            System.exit(1);
        }
        // Must come before the StandardVFS constructor, since a root without metadata gets
        // metadata owned by this principal.
        ThreadData.setPrincipal(new GenericPrincipal("sysadmin", null, Collections.EMPTY_LIST));
        // Throws VFSInitialisationException when args[0] is not an existing directory.
        StandardVFS vfs = new StandardVFS(new VFSConfigSetup("/vfs/", args[0]));
        vfs.addVFSEventListener(new VFSEventListener() {
            public void vfsEventFired(VFSEvent evt) {
                System.out.println("event: " + evt.getVFSEventType() + " " + evt.getNewVirtualResolvedPath()
                        + " by " + evt.getPrincipalName() + " success " + evt.eventSucceeded());
            }
        });

        // CREATE_DIR is a create operation, so the parent "/vfs/" is mapped and "docs/" is named
        // inside it.
        System.out.println("created /vfs/docs/: " + vfs.map("/vfs/docs/", VFSOperation.CREATE_DIR).createDirectory());

        OutputStream out = vfs.map("/vfs/docs/hello.txt", VFSOperation.CREATE_FILE).openForWrite();
        out.write("Hello, VFS".getBytes("UTF-8"));
        out.close();

        MappedObject file = vfs.map("/vfs/docs/hello.txt", VFSOperation.OPEN_READ_STREAM);
        InputStream in = file.calculateMD5AndOpenForRead(1024);
        byte[] buffer = new byte[1024];
        // The 10 UTF-8 bytes of "Hello, VFS" fit well inside the 1024-byte buffer.
        int length = in.read(buffer);
        System.out.println("read: " + new String(buffer, 0, length, "UTF-8")
                + " MD5: " + SecurityUtils.byteArrayToString(file.getMD5Value()));
        in.close();

        VFSDirEntry[] entries = vfs.map("/vfs/docs/", VFSOperation.LIST_DIR).listDir(VFSOperation.EXISTS);
        for (int i = 0; i < entries.length; i++) {
            // Directory entries have names ending in "/" and a size of 0, while hello.txt should
            // show 10 bytes.
            System.out.println("listed: " + entries[i].getName() + " (" + entries[i].getSize() + " bytes)");
        }
    }
}
