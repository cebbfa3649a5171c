package org.cydatec.core.vfs;

import java.io.IOException;
import java.util.Set;

import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.VFSSecurityManager;

/**
 * VFSMapper component of the VFS. Delegates mapping to the generic,
 * operation and directory listing mappers.
 *
 * Deals with Userspace & CommonSpace virtual paths
 */
class VFSMapper implements MapperConstants {

    /**
     * A single facade over three mappers. The generic mapper does base path remapping and user and
     * common space lookup.
     */
    private VFSMapperCache vfsCache;
    private VFSGenericMapper genericMapper;
    private VFSOperationMapper operationMapper;
    private VFSDirListingMapper dirListMapper;


    VFSMapper(final VFSConfigSetup mappingSetup,
              final VFSSecurityManager securityManager) {
        // Must be built first, because the operation and listing mappers are constructed with it.
        genericMapper = new VFSGenericMapper(mappingSetup, securityManager);
        operationMapper = new VFSOperationMapper(genericMapper, securityManager);
        dirListMapper = new VFSDirListingMapper(genericMapper, securityManager);
        vfsCache = new VFSMapperCache();
    }

    void clearCache() {
        vfsCache.clearCache();
    }


    /**
     * Base Generic Mapping.
     * @return the virtual base root
     */
    String getVFSVirtualBaseRoot() {
        // The prefix that marks a path as VFS-specific. Paths without it pass through the base
        // remap unchanged.
        return genericMapper.getVFSVirtualBaseRoot();
    }

    /**
     * Simple Generic Mapping.
     * @param virtualPath
     * @return the remapped path
     */
    String remapVirtualPathBase(final String virtualPath) {
        // Applies only the configured base mappings, without user-space splicing or common-space
        // redirects.
        return genericMapper.remapVirtualPathBase(virtualPath);
    }



    /**
     * Finds the resolved mapEntry for the Virtual Path - otherwise return null.
     *
     * Note: this deals with MappedEntries based on whether the VFSOperation
     * requires the metadata file or not.
     * @param virtualPath to find mapping for
     * @param operation that may reference Metadata
     * @return VFSMapEntry - null if the Entry path does could not be mapped
     *         to a real file system location.
     * @throws IOException
     * @throws VFSException
     * @throws AccessDeniedException
     */
    VFSMapEntry mapForOperation(final String virtualPath,
                                       final VFSOperation operation)
                 throws IOException, VFSException, AccessDeniedException {

        // Returns null when the path cannot be mapped to a real location. Callers must check
        // before use.
        return operationMapper.mapForOperation(virtualPath, operation);
    }


    /**
     * Gain a mapping to a target location relative to the mapping of a
     * source virtual mapping entry.
     * @param mappedSrcEntry vfs source mapping
     * @param targetVirtualPath relative to mapped source
     * @return VFSMapEntry VFS target mapping
     * @throws IOException
     * @throws VFSException
     * @throws AccessDeniedException
     */
    VFSMapEntry mapToTargetForCopy(final VFSMapEntry mappedSrcEntry,
                                   final String targetVirtualPath)
                throws IOException, VFSException, AccessDeniedException {
        // The target is resolved relative to the already mapped source entry, not from the VFS
        // root.
        return operationMapper.mapToTargetForCopy(mappedSrcEntry,
                                                  targetVirtualPath);
    }



    /**
     * Provides target specific listing.
     * @param mapping entry to list contents for
     * @param operation is targetted op, i.e. list, file size etc
     * @param md5MaxFileSize max size to allow MD5 to be calced for
     * @param followRedirectsToFiles
     * @return Set of directory listing entries
     * @throws VFSException
     */
    Set listDirForOperation(VFSMapEntry mapping,
                            VFSOperation operation,
                            long md5MaxFileSize,
                            boolean followRedirectsToFiles)
            throws VFSException {

        // md5MaxFileSize limits which files get an MD5 calculated during listing.
        return dirListMapper.listDirForOperation(mapping,
                                                 operation,
                                                 md5MaxFileSize,
                                                 followRedirectsToFiles);
    }

}
