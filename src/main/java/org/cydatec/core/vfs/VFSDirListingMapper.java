package org.cydatec.core.vfs;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.security.SecurityUtils;
import org.cydatec.core.vfs.security.VFSSecurityManager;

/**
 * Lists the children of a mapped directory that the principal may perform
 * an operation on. Metadata files are not children; a soft link is listed
 * under its own name; a child without metadata is left out.
 */
class VFSDirListingMapper implements MapperConstants {

    private VFSGenericMapper genericMapper;
    private VFSSecurityManager securityManager;

    VFSDirListingMapper(final VFSGenericMapper genericMapper,
                        final VFSSecurityManager securityManager) {
        this.genericMapper = genericMapper;
        this.securityManager = securityManager;
    }

    /**
     * @param mapping the directory
     * @param operation the principal must have on each listed child
     * @param md5MaxFileSize largest file to calculate an MD5 for; none when not positive
     * @param followRedirectsToFiles map each child, so that a soft link stands for its
     *        target; without it soft links are left out
     * @return a set of VFSDirEntry, in name order
     */
    Set listDirForOperation(final VFSMapEntry mapping,
                            final VFSOperation operation,
                            final long md5MaxFileSize,
                            final boolean followRedirectsToFiles)
            throws VFSException {
        Set entries = new LinkedHashSet();
        File dir = new File(mapping.getPhysical());
        String[] names = VFSUtils.listNames(dir);
        try {
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (name.endsWith(VFSMetadataFactory.META_EXTENSION)) {
                    // A metadata file without its resource is a soft link.
                    name = name.substring(0, name.length() - VFSMetadataFactory.META_EXTENSION.length());
                    if (!followRedirectsToFiles || name.length() == 0 || new File(dir, name).exists()) {
                        continue;
                    }
                } else if (new File(dir, name).isDirectory()) {
                    name += "/";
                }
                String physicalPath = mapping.getPhysical() + name;
                if (!VFSMetadataFactory.exists(physicalPath)) {
                    continue;
                }
                VFSMapEntry childMapping = null;
                if (followRedirectsToFiles) {
                    childMapping = mapChild(mapping.getVirtual() + name, operation);
                } else if (securityManager.checkPermissionsForOp(operation, physicalPath, false)) {
                    childMapping = new VFSMapEntry(mapping.getVirtual() + name,
                                                   mapping.getVirtualResolved() + name,
                                                   physicalPath);
                }
                if (childMapping != null) {
                    entries.add(newDirEntry(name, childMapping, md5MaxFileSize));
                }
            }
        } catch (IOException e) {
            throw new VFSException("Cannot list " + mapping.getVirtual() + ": " + e.getMessage(), e);
        }
        return entries;
    }

    /**
     * Maps a child as the generic mapper does; a broken redirect maps to nothing.
     */
    private VFSMapEntry mapChild(final String virtualPath, final VFSOperation operation)
            throws IOException, VFSException {
        try {
            return genericMapper.lookup(operation, virtualPath);
        } catch (VFSBrokenRedirectException e) {
            return null;
        }
    }

    private VFSDirEntry newDirEntry(final String name, final VFSMapEntry childMapping,
                                    final long md5MaxFileSize) throws IOException {
        File f = new File(childMapping.getPhysical());
        long size = f.isFile() ? f.length() : 0;
        byte[] md5 = null;
        if (f.isFile() && md5MaxFileSize > 0 && size <= md5MaxFileSize) {
            md5 = SecurityUtils.calculateMD5(f);
        }
        return new VFSDirEntry(name, childMapping, size, md5);
    }
}
