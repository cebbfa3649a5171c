package org.cydatec.core.vfs;

import java.io.File;
import java.io.IOException;

import org.cydatec.core.vfs.auditor.VFSEventSupport;
import org.cydatec.core.vfs.metadata.VFSMetadata;
import org.cydatec.core.vfs.metadata.VFSMetadataException;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.SecurityUtils;
import org.cydatec.core.vfs.security.VFSSecurityManager;

/**
 * A resource at a mapped path, with the operation it was mapped for, and the
 * metadata it has loaded or made. Keeps whether that metadata is locked.
 */
public abstract class AbstractMappedObject {

    private VFSMapEntry mapping;
    private VFSOperation operation;
    private VFSEventSupport eventSupport;
    private StandardVFS standardVFS;

    private VFSMetadata metadata = null;
    private boolean metadataLocked = false;
    private boolean newMetadata = false;

    AbstractMappedObject(final VFSMapEntry mapping, final VFSOperation operation,
                         final VFSEventSupport eventSupport) {
        this.mapping = mapping;
        this.operation = operation;
        this.eventSupport = eventSupport;
    }

    /**
     * Binds this object to the VFS that mapped it.
     */
    void setStandardVFS(final StandardVFS standardVFS) {
        this.standardVFS = standardVFS;
    }

    VFSMapper getVFSMapper() {
        return standardVFS.getVFSMapper();
    }

    VFSSecurityManager getSecurityManager() {
        return standardVFS.getSecurityManager();
    }

    VFSResourceCopier getResourceCopier() {
        return standardVFS.getResourceCopier();
    }

    /**
     * @return the mapping of this resource
     */
    public VFSMapEntry getVFSMapEntry() {
        return mapping;
    }

    /**
     * @return the physical path of this resource
     */
    public String getPhysicalPath() {
        return mapping.getPhysical();
    }

    /**
     * @return the operation this object performs
     */
    public VFSOperation getVFSOperation() {
        return operation;
    }

    void setVFSOperation(final VFSOperation operation) {
        this.operation = operation;
    }

    VFSEventSupport getVFSEventSupport() {
        return eventSupport;
    }

    String getPrincipalName() {
        return SecurityUtils.getThreadPrincipalName();
    }

    /**
     * @return whether the resource exists
     */
    public boolean exists() {
        return mapping.exists();
    }

    /**
     * @return whether the resource is an existing directory
     */
    public boolean isDirectory() {
        return mapping.isDirectory();
    }

    /**
     * Whether a directory holds nothing but its own metadata.
     */
    boolean isDirectoryEmpty(final String physicalPath) {
        String[] names = VFSUtils.listNames(new File(physicalPath));
        return names.length == 0
            || (names.length == 1 && names[0].equals(VFSMetadataFactory.META_EXTENSION));
    }

    void verifyRequestedOperation(final VFSOperation requested) throws OperationNotRequestedError {
        verifyRequestedOperation(new VFSOperation[] { requested });
    }

    void verifyRequestedOperation(final VFSOperation[] requested) throws OperationNotRequestedError {
        for (int i = 0; i < requested.length; i++) {
            if (requested[i].equals(operation)) {
                return;
            }
        }
        throw new OperationNotRequestedError("Operation " + operation + " was requested for "
                + mapping.getVirtual() + ", not " + requested[0]);
    }

    VFSMetadata getMetadata() {
        return metadata;
    }

    /**
     * Loads the metadata, locked unless releaseLock, and checks that the
     * parent can be seen and the operation is allowed on the resource.
     * @throws AccessDeniedException if refused; the metadata is then unlocked
     */
    void loadMetadataAndCheckPermissions(final boolean releaseLock, final boolean checkPermissions)
            throws IOException, VFSException, AccessDeniedException {
        if (checkPermissions && !getSecurityManager().canSeeParentDir(getPhysicalPath())) {
            throw new AccessDeniedException("Cannot see the parent of " + mapping.getVirtual());
        }
        metadata = VFSMetadataFactory.loadMetadata(getPhysicalPath(), releaseLock);
        metadataLocked = !releaseLock;
        newMetadata = false;
        if (checkPermissions && !getSecurityManager().checkPermissionsForOp(operation, metadata)) {
            unlockMetadata();
            throw new AccessDeniedException("Operation " + operation + " refused on " + mapping.getVirtual());
        }
    }

    /**
     * Makes new, locked metadata for a resource about to be created.
     * @throws AccessDeniedException if the parent does not allow the creation
     */
    void createNewMetadata(final VFSOperation createOp)
            throws IOException, VFSException, AccessDeniedException {
        if (!getSecurityManager().canCreateNewResource(createOp, mapping)) {
            throw new AccessDeniedException("Operation " + createOp + " refused on " + mapping.getVirtual());
        }
        metadata = getSecurityManager().createNewResourceMetadata(mapping);
        metadataLocked = true;
        newMetadata = true;
    }

    boolean isMetadataLocked() {
        return metadataLocked;
    }

    boolean isNewMetadata() {
        return newMetadata;
    }

    void unlockMetadata() throws VFSException {
        if (metadataLocked) {
            metadataLocked = false;
            if (!VFSMetadataFactory.forceUnlock(metadata)) {
                throw new VFSMetadataException("Cannot release the metadata lock of " + getPhysicalPath());
            }
        }
    }

    void saveMetadata() throws IOException, VFSException {
        metadataLocked = false;
        VFSMetadataFactory.saveMetadata(metadata);
    }
}
