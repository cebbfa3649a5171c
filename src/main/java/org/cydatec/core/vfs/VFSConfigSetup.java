package org.cydatec.core.vfs;

import java.util.ArrayList;
import java.util.List;

import org.cydatec.core.utils.PathUtils;

/**
 * The configuration a StandardVFS is built from: the virtual root and the
 * physical directory it maps onto, and any further base mappings.
 */
public class VFSConfigSetup {

    private VFSMapEntry baseRoot;
    private List baseMappings = new ArrayList();

    /**
     * @param virtualRoot prefix of every virtual path, e.g. "/vfs/"
     * @param physicalRoot existing directory that the root maps onto
     * @throws VFSInitialisationException if the physical root is not an existing directory
     */
    public VFSConfigSetup(final String virtualRoot, final String physicalRoot)
            throws VFSInitialisationException {
        if (!PathUtils.isDirectory(physicalRoot)) {
            throw new VFSInitialisationException("VFS root '" + physicalRoot + "' is not an existing directory");
        }
        String virtualPath = PathUtils.normalisePath(virtualRoot, true);
        baseRoot = new VFSMapEntry(virtualPath, virtualPath, PathUtils.normalisePath(physicalRoot, true));
    }

    /**
     * Gives a virtual prefix to a directory of the VFS's own physical tree.
     * Mappings are tried in the order they were added, before the root.
     * @param virtualPath virtual directory under the virtual root
     * @param physicalPath physical directory it maps onto
     */
    public void addBaseMapping(final String virtualPath, final String physicalPath) {
        String virtualDir = PathUtils.normalisePath(virtualPath, true);
        baseMappings.add(new VFSMapEntry(virtualDir, virtualDir, PathUtils.normalisePath(physicalPath, true)));
    }

    /**
     * @return the added mappings in order, then the root mapping
     */
    public VFSMapEntry[] getVFSBaseMappings() {
        List all = new ArrayList(baseMappings);
        all.add(baseRoot);
        return (VFSMapEntry[]) all.toArray(new VFSMapEntry[all.size()]);
    }

    /**
     * @return the mapping of the virtual root onto the physical root
     */
    public VFSMapEntry getVFSBaseRoot() {
        return baseRoot;
    }
}
