package org.cydatec.core.vfs.security;

/**
 * All the security constants referenced in the Cydatec files.
 *
 *
 * 
 */
public interface SecurityConstants
{
    //Owner types and roles
    public static final String ADMIN_USER = "sysadmin";
    public static final String OWNER_USER = "owner";
    
    //Principal type for an ACE. Options are a role or user
    public static final int USER = 0;
    public static final int ROLE = 1;
    /**
     * USER and ROLE are used as indexes into this array, so the two must stay in the same order.
     */
    public static final String[] PRINCIPAL_TYPE_STRINGS = { "user", "role" };
    
    //ACE type is either Deny or Allow
    public static final int DENY = 0;
    public static final int ALLOW = 1;
    /**
     * DENY and ALLOW are indexes into this array, so DENY must stay at 0 and ALLOW at 1.
     */
    public static final String[] ACE_TYPE_STRINGS = { "deny", "allow" };


    //Begin Permissions
    //Allowed options in the flags bits
    public final static int SEE = 0;
    public final static int READ = 1;
    public final static int WRITE = 2;
    public final static int DELETE = 3;
    public final static int CREATE_FILE = 4;
    public final static int CREATE_DIRECTORY = 5;
    public final static int CHANGE_PERMISSIONS = 6;
    public final static int TAKE_OWNERSHIP = 7;
    public final static int SHADOW = 8;
    public final static int MANAGE = 9;

    /**
     * Each permission constant is an index into this array. Adding or reordering a permission
     * means changing both together.
     */
    public static final String[] PERMISSION_STRINGS = { "see",
    	"read", "write", "delete", "create_file", "create_dir", "change_permissions",
        "take_ownership", "shadow", "manage" };
}
