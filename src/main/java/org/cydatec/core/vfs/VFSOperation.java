/*
 * Defines the closed set of operations a resource can be mapped for: the private constructor makes
 * the 23 public constants, with ids 0 to 22, the only instances. Mappers and the security manager
 * test an operation with equals, which compares ids, and toString supplies the lower-case name
 * used in error messages.
 */
package org.cydatec.core.vfs;

/**
 * A type safe way of naming the operations a resource is mapped for. Equality
 * and hashCode depend on the id alone.
 */
public final class VFSOperation {

    /**
     * Ids must stay unique, because equality rests on the id alone and two constants sharing one
     * would match each other in every operation test.
     */
    public static final VFSOperation EXISTS = new VFSOperation(0, "exists");
    public static final VFSOperation LIST_DIR = new VFSOperation(1, "list_dir");
    public static final VFSOperation LIST_DIR_WITHOUT_REDIRECTS = new VFSOperation(2, "list_dir_without_redirects");
    public static final VFSOperation GET_PERMISSIONS = new VFSOperation(3, "get_permissions");
    public static final VFSOperation SET_PERMISSIONS = new VFSOperation(4, "set_permissions");
    public static final VFSOperation TAKE_OWNERSHIP = new VFSOperation(5, "take_ownership");
    public static final VFSOperation GET_REDIRECT = new VFSOperation(6, "get_redirect");
    public static final VFSOperation SET_REDIRECT = new VFSOperation(7, "set_redirect");
    public static final VFSOperation REMOVE_REDIRECT = new VFSOperation(8, "remove_redirect");
    public static final VFSOperation GET_FILE_SOFT_LINK = new VFSOperation(9, "get_file_soft_link");
    public static final VFSOperation SET_FILE_SOFT_LINK = new VFSOperation(10, "set_file_soft_link");
    public static final VFSOperation CREATE_FILE_SOFT_LINK = new VFSOperation(11, "create_file_soft_link");
    public static final VFSOperation DELETE_FILE_SOFT_LINK = new VFSOperation(12, "delete_file_soft_link");
    public static final VFSOperation OPEN_READ_STREAM = new VFSOperation(13, "open_read_stream");
    public static final VFSOperation OPEN_WRITE_STREAM = new VFSOperation(14, "open_write_stream");
    public static final VFSOperation PUT_FREEVALUE = new VFSOperation(15, "put_freevalue");
    /**
     * VFSOperationMapper treats CREATE_FILE, CREATE_SHADOW_FILE, CREATE_DIR and
     * CREATE_FILE_SOFT_LINK as create operations, mapping the parent and naming the new resource
     * inside it.
     */
    public static final VFSOperation CREATE_FILE = new VFSOperation(16, "create_file");
    public static final VFSOperation CREATE_SHADOW_FILE = new VFSOperation(17, "create_shadow_file");
    public static final VFSOperation CREATE_DIR = new VFSOperation(18, "create_dir");
    public static final VFSOperation DELETE_FILE = new VFSOperation(19, "delete_file");
    public static final VFSOperation DELETE_DIR = new VFSOperation(20, "delete_dir");
    public static final VFSOperation COPY = new VFSOperation(21, "copy");
    public static final VFSOperation MOVE = new VFSOperation(22, "move");

    private final int id;
    private final String name;

    private VFSOperation(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the name of the operation
     */
    public String getName() {
        return name;
    }

    public int hashCode() {
        // Equal ids give equal hashes, which keeps hashCode consistent with equals; for example,
        // LIST_DIR hashes to 24.
        return 23 + id;
    }

    public boolean equals(Object obj) {
        // Also handles null, which instanceof rejects.
        if (!(obj instanceof VFSOperation)) {
            return false;
        }
        return id == ((VFSOperation) obj).id;
    }

    public String toString() {
        // String concatenation therefore shows a name such as "create_dir" rather than an object
        // reference.
        return getName();
    }
}
