package org.cydatec.core.vfs;

import java.io.File;
import java.io.IOException;

import org.cydatec.core.utils.PathUtils;
import org.cydatec.core.vfs.metadata.VFSMetadata;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.VFSSecurityManager;

/**
 * Maps a virtual path for one operation. Directory operations take the path
 * in directory form; create operations map the parent, which must allow the
 * creation, and name the new resource inside it.
 */
class VFSOperationMapper implements MapperConstants {

    private VFSGenericMapper genericMapper;
    private VFSSecurityManager securityManager;

    VFSOperationMapper(final VFSGenericMapper genericMapper,
                       final VFSSecurityManager securityManager) {
        this.genericMapper = genericMapper;
        this.securityManager = securityManager;
    }

    /**
     * Finds the mapping of a virtual path for an operation.
     * @param virtualPath path starting with the virtual root
     * @param operation to map for
     * @return the mapping, or null where nothing maps or the operation is refused
     */
    VFSMapEntry mapForOperation(String virtualPath, final VFSOperation operation)
            throws IOException, VFSException, AccessDeniedException {
        if (isDirectoryOperation(operation)) {
            virtualPath = PathUtils.normalisePath(virtualPath, true);
        }
        if (!virtualPath.startsWith(genericMapper.getVFSVirtualBaseRoot())) {
            return null;
        }
        if (virtualPath.indexOf(USERSPACE) >= 0) {
            createUserSpace(virtualPath);
        }
        if (!isCreateOperation(operation)) {
            return genericMapper.lookup(operation, virtualPath);
        }
        // The root itself has no parent to be created in.
        String parentPath = PathUtils.dotdot(virtualPath);
        VFSMapEntry parent = parentPath.startsWith(genericMapper.getVFSVirtualBaseRoot())
                ? genericMapper.lookup(operation, parentPath) : null;
        if (parent == null) {
            return null;
        }
        String name = PathUtils.lastPathElement(virtualPath);
        return new VFSMapEntry(virtualPath,
                               parent.getVirtualResolved() + name,
                               parent.getPhysical() + name);
    }

    /**
     * Maps the target of a copy or move. A target outside the virtual root is
     * taken relative to the source's parent.
     * @param mappedSrcEntry the source
     * @param targetVirtualPath where it goes
     * @return the target mapping for creating it, or null
     */
    VFSMapEntry mapToTargetForCopy(final VFSMapEntry mappedSrcEntry,
                                   String targetVirtualPath)
            throws IOException, VFSException, AccessDeniedException {
        if (!targetVirtualPath.startsWith(genericMapper.getVFSVirtualBaseRoot())) {
            targetVirtualPath = PathUtils.dotdot(mappedSrcEntry.getVirtualResolved()) + targetVirtualPath;
        }
        VFSOperation createOp = mappedSrcEntry.isToDirectory() ? VFSOperation.CREATE_DIR : VFSOperation.CREATE_FILE;
        return mapForOperation(targetVirtualPath, createOp);
    }

    /**
     * Makes the principal's own space, and the root of all user spaces above
     * it, where they are missing.
     */
    private synchronized void createUserSpace(final String virtualPath)
            throws IOException, VFSException {
        String userSpacePath = virtualPath.substring(0, virtualPath.indexOf(USERSPACE) + USERSPACE.length()) + "/";
        String personalDir = genericMapper.remapVirtualPathBase(VFSUtils.spliceUserSpaceInToPath(userSpacePath));
        String parentDir = PathUtils.dotdot(personalDir);
        if (!VFSMetadataFactory.exists(parentDir)) {
            saveNewDirectory(parentDir, securityManager.createParentUserSpaceDirMetadata(parentDir));
        }
        if (!VFSMetadataFactory.exists(personalDir)) {
            saveNewDirectory(personalDir, securityManager.createPersonalUserSpaceDirMetadata(personalDir));
        }
    }

    private void saveNewDirectory(final String physicalPath, final VFSMetadata metadata)
            throws IOException, VFSException {
        File dir = new File(physicalPath);
        if (!dir.isDirectory() && !dir.mkdir()) {
            VFSMetadataFactory.forceUnlock(metadata);
            throw new IOException("Cannot create user space directory " + physicalPath);
        }
        VFSMetadataFactory.saveMetadata(metadata);
    }

    private boolean isDirectoryOperation(final VFSOperation operation) {
        return (operation.equals(VFSOperation.CREATE_DIR) ||
                operation.equals(VFSOperation.DELETE_DIR) ||
                operation.equals(VFSOperation.LIST_DIR) ||
                operation.equals(VFSOperation.LIST_DIR_WITHOUT_REDIRECTS) ||
                operation.equals(VFSOperation.GET_REDIRECT) ||
                operation.equals(VFSOperation.SET_REDIRECT) ||
                operation.equals(VFSOperation.REMOVE_REDIRECT));
    }

    private boolean isCreateOperation(final VFSOperation operation) {
        return (operation.equals(VFSOperation.CREATE_FILE) ||
                operation.equals(VFSOperation.CREATE_DIR) ||
                operation.equals(VFSOperation.CREATE_FILE_SOFT_LINK) ||
                operation.equals(VFSOperation.CREATE_SHADOW_FILE));
    }
}
