package org.cydatec.core.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.cydatec.core.vfs.auditor.VFSEventSupport;
import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.metadata.VFSMetadata;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.SecurityUtils;

/**
 * Copies or moves a resource together with its metadata, as they are: owner,
 * ACL and GUID included. A directory goes with all below it; a soft link is
 * only its metadata.
 */
class VFSResourceCopier {

    private VFSMapper vfsMapper;

    VFSResourceCopier(final VFSMapper vfsMapper) {
        this.vfsMapper = vfsMapper;
    }

    /**
     * @param source the mapped resource
     * @param destVirtualPath absolute, or relative to the source's parent
     * @param move whether the source goes
     * @param eventSupport fires RESOURCE_MOVED_EVENT or RESOURCE_COPIED_EVENT, whatever the outcome
     * @throws AccessDeniedException if the target cannot be created
     * @throws VFSException if the target exists already
     */
    void copyResource(final VFSMapEntry source, final String destVirtualPath,
                      final boolean move, final VFSEventSupport eventSupport)
            throws IOException, VFSException, AccessDeniedException {
        boolean operationSuccessful = false;
        VFSMapEntry target = null;
        try {
            target = vfsMapper.mapToTargetForCopy(source, destVirtualPath);
            if (target == null) {
                throw new AccessDeniedException("Cannot create '" + destVirtualPath + "'");
            }
            if (target.exists() || VFSMetadataFactory.exists(target.getPhysical())) {
                throw new VFSException("Target '" + target.getVirtualResolved() + "' exists already");
            }
            // The source's metadata stays locked while it is copied or moved.
            VFSMetadata sourceMetadata = VFSMetadataFactory.loadMetadata(source.getPhysical(), false);
            try {
                if (!source.isSoftLink()) {
                    transfer(new File(source.getPhysical()), new File(target.getPhysical()), move);
                }
                // A directory's metadata lies inside it and went with it.
                if (source.isSoftLink() || !source.isToDirectory()) {
                    transfer(new File(sourceMetadata.getFilename()),
                             new File(target.getPhysical() + VFSMetadataFactory.META_EXTENSION), move);
                }
            } finally {
                VFSMetadataFactory.forceUnlock(sourceMetadata);
            }
            operationSuccessful = true;
        } finally {
            eventSupport.fireVFSEvent(SecurityUtils.getThreadPrincipalName(),
                    move ? VFSEventType.RESOURCE_MOVED_EVENT : VFSEventType.RESOURCE_COPIED_EVENT,
                    source, target, operationSuccessful);
        }
    }

    private static void transfer(final File from, final File to, final boolean move) throws IOException {
        if (!move) {
            copy(from, to);
        } else if (!from.renameTo(to)) {
            throw new IOException("Cannot move " + from + " to " + to);
        }
    }

    /**
     * Copies a file, or a directory with all below it.
     */
    private static void copy(final File from, final File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir()) {
                throw new IOException("Cannot create directory " + to);
            }
            String[] names = VFSUtils.listNames(from);
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
