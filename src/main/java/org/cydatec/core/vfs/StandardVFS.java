package org.cydatec.core.vfs;

import java.io.IOException;

import org.cydatec.core.vfs.auditor.VFSAuditor;
import org.cydatec.core.vfs.auditor.VFSEventListener;
import org.cydatec.core.vfs.auditor.VFSEventSupport;
import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.ShadowFileException;
import org.cydatec.core.vfs.security.VFSSecurityManager;

/**
 * The VFS itself: maps virtual paths onto resources for an operation, and
 * reports what is done to them to its listeners. The principal of the calling
 * thread (ThreadData) decides what may be done.
 */
public class StandardVFS implements Mapper, VFSAuditor {

    /**
     * Switches on the debug output of the mappers, security manager and metadata factory.
     */
    public static boolean DEBUG = false;

    private VFSSecurityManager securityManager;
    private VFSMapper vfsMapper;
    private VFSEventSupport eventSupport;
    private VFSResourceCopier resourceCopier;

    /**
     * Starts a VFS. A root without metadata gets it, owned by the thread's principal.
     * @param mappingSetup the root and base mappings
     * @throws VFSInitialisationException if the root metadata cannot be made
     */
    public StandardVFS(final VFSConfigSetup mappingSetup) throws VFSInitialisationException {
        VFSMapEntry root = mappingSetup.getVFSBaseRoot();
        securityManager = new VFSSecurityManager(root);
        vfsMapper = new VFSMapper(mappingSetup, securityManager);
        eventSupport = new VFSEventSupport();
        resourceCopier = new VFSResourceCopier(vfsMapper);
        if (!VFSMetadataFactory.exists(root.getPhysical())) {
            try {
                VFSMetadataFactory.saveMetadata(securityManager.createNewResourceMetadata(root));
            } catch (IOException e) {
                throw new VFSInitialisationException("Cannot create the root metadata", e);
            } catch (VFSException e) {
                throw new VFSInitialisationException("Cannot create the root metadata", e);
            }
        }
    }

    /**
     * Writes a debug line to System.err.
     * @param message the line
     */
    public static void log(final String message) {
        System.err.println(message);
    }

    /**
     * Maps a virtual path for an operation.
     * @param virtualPath the path, starting with the virtual root
     * @param mapForOp the operation the returned object may perform
     * @return the mapped object
     * @throws AccessDeniedException if nothing maps, or the operation is refused
     *         (ShadowFileException for CREATE_SHADOW_FILE)
     */
    public MappedObject map(final String virtualPath, final VFSOperation mapForOp)
            throws IOException, VFSException, AccessDeniedException {
        VFSMapEntry mapping = vfsMapper.mapForOperation(virtualPath, mapForOp);
        if (mapping == null) {
            String message = "Cannot map '" + virtualPath + "' for " + mapForOp;
            if (mapForOp.equals(VFSOperation.CREATE_SHADOW_FILE)) {
                throw new ShadowFileException(message);
            }
            throw new AccessDeniedException(message);
        }
        MappedObject mappedObject = new MappedObject(mapping, mapForOp, eventSupport);
        mappedObject.setStandardVFS(this);
        return mappedObject;
    }

    /**
     * Adds a listener for every event.
     */
    public void addVFSEventListener(final VFSEventListener vfsel) {
        eventSupport.addVFSEventListener(vfsel);
    }

    /**
     * Removes a listener for every event.
     */
    public void removeVFSEventListener(final VFSEventListener vfsel) {
        eventSupport.removeVFSEventListener(vfsel);
    }

    /**
     * Adds a listener for events of one type.
     */
    public void addVFSEventListener(final VFSEventType eventType, final VFSEventListener vfsel) {
        eventSupport.addVFSEventListener(eventType, vfsel);
    }

    /**
     * Removes a listener for events of one type.
     */
    public void removeVFSEventListener(final VFSEventType eventType, final VFSEventListener vfsel) {
        eventSupport.removeVFSEventListener(eventType, vfsel);
    }

    VFSMapper getVFSMapper() {
        return vfsMapper;
    }

    VFSSecurityManager getSecurityManager() {
        return securityManager;
    }

    VFSResourceCopier getResourceCopier() {
        return resourceCopier;
    }
}
