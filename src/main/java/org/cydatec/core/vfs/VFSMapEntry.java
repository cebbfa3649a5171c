package org.cydatec.core.vfs;

import org.cydatec.core.utils.PathUtils;

/**
 * Used by VFSMapper to store the contents of a mapping lookup - its full
 * virtual and physical path.
 * Class extends/overrides Equals and HashCode to ensure allows comparisons and
 * to be used within Collections.
 */
public class VFSMapEntry {

    private String virtualSource;
    private String virtualResolved;
    private String physicalResolved;
    private boolean isSoftLink = false;

    /**
     * Construct with the source virtual path, resolved virtual path & physical path.
     * @param virtualSource the virtual path as requested
     * @param virtualResolved the virtual path it resolves to
     * @param physicalResolved the physical path it resolves to
     */
    VFSMapEntry(final String virtualSource,
                final String virtualResolved,
                final String physicalResolved) {
        this.virtualSource = virtualSource;
        this.virtualResolved = virtualResolved;
        this.physicalResolved = physicalResolved;
    }

    /**
     * Get Virtual path.
     * @return virtualPath
     */
    public String getVirtual() {
        return virtualSource;
    }

    /**
     * Get resolved Virtual path.
     * @return resolved virtualPath
     */
    public String getVirtualResolved() {
        return virtualResolved;
    }

    /**
     * Get the physical mapped path.
     * @return physicalPath representing the path
     */
    public String getPhysical() {
        return physicalResolved;
    }

    /**
     * Does the physical resolved path exist.
     * @return boolean
     */
    public boolean exists() {
        // Touches the file system on every call. The mapper cache relies on this to drop entries
        // whose physical path has gone.
        return PathUtils.exists(physicalResolved);
    }

    /**
     * Checks physical path is a file path (no trailing separator).
     * @return whether points to a file
     */
    public boolean isToFile() {
       // Decided only by the trailing "/" of the physical path, with no disk access, unlike isFile
       // and isDirectory.
       return !(getPhysical().endsWith("/"));
    }

    /**
     * Checks physical path is a directory path (trailing separator).
     * @return whether points to a directory
     */
    public boolean isToDirectory() {
       return getPhysical().endsWith("/");
    }

    /**
     * Whether the physical path is an existing file.
     * @return true if a file
     */
    public boolean isFile() {
        return PathUtils.isFile(getPhysical());
    }

    /**
     * Is this a soft link
     *
     * @return true if a soft link
     */
    public boolean isSoftLink() {
       return isSoftLink;
    }

    /**
     * Set by the mapper after construction. Neither equals nor hashCode looks at it.
     */
    void setIsSoftLinkFlag(final boolean isSoftLink) {
        this.isSoftLink = isSoftLink;
    }

    public boolean isDirectory() {
        return PathUtils.isDirectory(getPhysical());
    }

    /**
     * Override hashCode.
     * @return hash of the virtual, resolved virtual and physical paths
     */
    public int hashCode() {
        // Consistent with equals because both use all three paths. Different splits of the same
        // characters, such as "ab"+"c" and "a"+"bc", only give a hash collision.
        return (getVirtual() + getVirtualResolved() + getPhysical()).hashCode();
    }

    /**
     * Override equals.
     * @param o
     * @return boolean true if the mapEntry does logically match this one
     */
    public boolean equals(final Object o) {

        // Two entries are equal only when source, resolved virtual and physical paths all match.
        // The soft-link flag is ignored.
        if (!(o instanceof VFSMapEntry)) {
            return false;
        } else {
            final VFSMapEntry other = (VFSMapEntry) o;

            return other.getVirtual().equals(this.getVirtual()) &&
                   other.getVirtualResolved().equals(this.getVirtualResolved()) &&
                   other.getPhysical().equals(this.getPhysical());
        }
    }

    /**
     * OVerride toString method.
     * @return VFSMapEntry as string.
     */
    public String toString() {
        return "Source Virtual: [" + this.getVirtual() + "] " +
               "Resolved Virtual: [" + this.getVirtualResolved() + "] " +
               "Resolved Physical: [" + this.getPhysical() + "]";
    }

}
