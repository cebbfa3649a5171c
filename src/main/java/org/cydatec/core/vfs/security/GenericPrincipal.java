package org.cydatec.core.vfs.security;

import java.security.Principal;
import java.util.List;

/**
 * A principal with a user name and the names of the roles the user holds.
 * ACEs name either a user or a role, and are matched through hasPrincipal.
 */
public class GenericPrincipal implements Principal, SecurityConstants
{
    private String name;
    private List roles;

    /**
     * @param name the user name
     * @param password the user's password; the VFS does not keep it
     * @param roles the role names the user holds, may be null
     */
    public GenericPrincipal(String name, String password, List roles)
    {
        this.name = name;
        this.roles = roles;
    }

    /**
     * @return the user name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Whether this principal is the named user, or holds the named role.
     *
     * @param principalName a user or role name
     * @param principalType USER or ROLE
     * @return true if the name matches for that type
     */
    public boolean hasPrincipal(String principalName, int principalType)
    {
        if (principalType == USER)
        {
            return name.equals(principalName);
        }
        return principalType == ROLE && roles != null && roles.contains(principalName);
    }
}
