package org.cydatec.core.vfs;

/**
 * One entry of a directory listing: its name, mapping, size and, where it
 * was calculated, MD5 value. Entries are equal when their mappings are.
 */
public class VFSDirEntry {

    private String name;
    private VFSMapEntry mapping;
    private long size;
    private byte[] md5;

    VFSDirEntry(final String name, final VFSMapEntry mapping, final long size, final byte[] md5) {
        this.name = name;
        this.mapping = mapping;
        this.size = size;
        this.md5 = md5;
    }

    /**
     * @return the name in the directory, ending in "/" for a directory
     */
    public String getName() {
        return name;
    }

    /**
     * @return the mapping of the entry
     */
    public VFSMapEntry getVFSMapEntry() {
        return mapping;
    }

    /**
     * @return the size of the file in bytes, 0 for a directory
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the MD5 value, or null when it was not calculated
     */
    public byte[] getMD5Value() {
        return md5;
    }

    public int hashCode() {
        return mapping.hashCode();
    }

    public boolean equals(final Object o) {
        return (o instanceof VFSDirEntry) && ((VFSDirEntry) o).mapping.equals(mapping);
    }
}
