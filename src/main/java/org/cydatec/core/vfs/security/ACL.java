package org.cydatec.core.vfs.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.VFSInternalError;
import org.cydatec.core.vfs.VFSOperation;
import org.cydatec.core.vfs.VFSUtils;
import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An Access Control List dictates what permissions a user has on a
 * particular resource, such as a file or directory. An ACL is an ordered
 * list of Access Control Entries (ACE).  Each ACE item contains a principal,
 * or username or group name, as well as an operations list, specifying what
 * actions the user or role is allowed to do on the resource.
 *
 *
 * There is one ACL associated with each resource.  An ACL is made up 
 * of several ACE's, with each ACE having a Deny or Allow attribute, and
 * a flags option specifying What options are allowed or denied by the
 * associated principal in this ACE.  The ACEs are evaluated in order and
 * the first ACE matching the request decides whether it is allowed.
 * 
 */
public final class ACL
    implements SecurityConstants, VFSMetadataHandler, Cloneable
{

    //The username of the resource metadata file's owner/Cydatec user 
    //that created it
    private String resourceOwner = "";

    //The ordered set of ACEs
    private Set aceSet = new TreeSet();
    
    //True if the resource inherits permissions from its container
    private boolean inheritPermissions = true;

    public static final String ACL_TAG = "acl";
    private static final String ACL_INHERIT_ATTR = "inherit";
    private static final String RESOURCE_OWNER_ATTR = "resource_owner";
    
    /**
     * Leaves the owner as the empty string, which setResourceOwner would refuse. An ACL made this
     * way matches no principal in isResourceOwner until an owner is set or unpacked.
     */
    public ACL()
    {
        //Empty ACL object creation
    }
    
    public ACL(String resourceOwner)
    {
        setResourceOwner(resourceOwner);
    }
    
    public String getResourceOwner()
    {
        return resourceOwner;
    }
    
    void setResourceOwner(String resourceOwner)
    {
        // Null and empty owners are rejected, so only the no-argument constructor can leave the
        // owner empty.
        if(resourceOwner == null || resourceOwner.length() == 0)
        {
            throw new IllegalArgumentException("ACL resource owners may not be null " +
                    "or empty text.  Text was: " + resourceOwner);
        }
        this.resourceOwner = resourceOwner;
    }
    
    public boolean isResourceOwner()
    {
        // Reads the principal bound to the current thread, so one must be set before any
        // permission check that reaches this method.
        String currentUserPrincipal = ThreadData.getPrincipal().getName();
        return getResourceOwner().equals(currentUserPrincipal);
    }

    public boolean hasInheritPermissions()
    {
        return this.inheritPermissions;
    }
    
    public void setInheritPermissions(boolean inheritPermissions)
    {
        this.inheritPermissions = inheritPermissions;
    }
    
    /**
     * The owner shortcut covers only EXISTS, SET_PERMISSIONS and TAKE_OWNERSHIP. Every other
     * operation, including one by the owner, goes through the ACEs. An empty ACE set allows
     * nothing.
     */
    boolean isAllowed(VFSOperation op)
    {
        //The resource owner may always check existence, change the
        //permissions and take ownership of the resource.
        if((op.equals(VFSOperation.EXISTS) || op.equals(VFSOperation.SET_PERMISSIONS) ||
                op.equals(VFSOperation.TAKE_OWNERSHIP)) && isResourceOwner())
        {
            return true;
        }
        else
        {
            // The set is a TreeSet, so ACEs are visited in ACE's natural ordering. The first ACE
            // that matches decides the result. A DENY before a matching ALLOW refuses the
            // operation, and an ALLOW before a matching DENY permits it.
            Iterator it = aceSet.iterator();
            while(it.hasNext())
            {
                ACE currentACE = (ACE)it.next();
                boolean result = currentACE.evaluateForACEType(op);
                if(currentACE.getACEType() == SecurityConstants.DENY && result)
                {
                    return false;
                }   
                if(result)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Resource-level ACEs are the live objects, so changing them changes this ACL. Inherited ACEs
     * are copies, so they can only be changed by inheriting again.
     */
    public ACE[] listAllACEs()
    {
        //Resource-level ACEs are returned directly, inherited ACEs are
        //returned as clones.
        
        List returnedACEs = new ArrayList();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() == 0)
            {
                returnedACEs.add(anACE);
            }
            else
            {
                ACE clone = (ACE)anACE.clone();
                returnedACEs.add(clone);
            }
        }
        return (ACE[])returnedACEs.toArray(new ACE[returnedACEs.size()]);
    }

    public ACE[] listInheritedACEs()
    {
        List returnedACEs = new ArrayList();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() > 0)
            {
                ACE clone = (ACE)anACE.clone();
                returnedACEs.add(clone);
            }
        }
        return (ACE[])returnedACEs.toArray(new ACE[returnedACEs.size()]);
    }
    
    public ACE[] listResourceACEs()
    {
        List returnedACEs = new ArrayList();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() == 0)
            {
                //Resource-level ACEs are returned directly, not cloned.
                returnedACEs.add(anACE);
            }
        }
        return (ACE[])returnedACEs.toArray(new ACE[returnedACEs.size()]);
    }

    /**
     * An ACE matches only when principal name, principal type and ACE type all agree, and only
     * level-0 ACEs are searched.
     */
    public boolean containsResourceACE(String principalName, int principalType,
    	int aceType)
    {
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() == 0)
            {
                if(anACE.getPrincipalName().equals(principalName) &&
                	anACE.getPrincipalType() == principalType &&
                	anACE.getACEType() == aceType)
                {
                    return true;
                }

            }
        }
        return false;
    }

    public boolean containsInheritedACE(String principalName, int principalType,
    	int aceType)
    {
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() > 0)
            {
                if(anACE.getPrincipalName().equals(principalName) &&
                	anACE.getPrincipalType() == principalType &&
                	anACE.getACEType() == aceType)
                {
                    return true;
                }

            }
        }
        return false;
    }

    public ACE getResourceACE(String principalName, int principalType, int aceType)
    {
        return getResourceACE(principalName, principalType, aceType, false);
    }
    
    /**
     * A new ACE is created and added only when none exists at level 0. addResourceACE keeps it
     * only if its inheritance level is 0.
     */
    public ACE getResourceACE(String principalName, int principalType,
    	int aceType, boolean addNewIfAbsent)
    {
        ACE ace = getACE(principalName, principalType, aceType, 0);
        if(addNewIfAbsent && ace == null)
        {
            ace = new ACE(this, principalName, principalType, aceType);
            addResourceACE(ace);
        }
        return ace;
    }

    public boolean addNewResourceACE(String principalName, int principalType, int aceType)
    {
        ACE ace = new ACE(this, principalName, principalType, aceType);
        return (addResourceACE(ace));
    }
    
    //Getting operations
    ACE getACE(String principalName, int principalType, int aceType, int inheritanceLevel)
    {
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() == inheritanceLevel)
            {
                if(anACE.getPrincipalName().equals(principalName) &&
                	anACE.getPrincipalType() == principalType &&
                	anACE.getACEType() == aceType)
                {
                    return anACE;
                }
            }
        }
        return null;
    }
    
    ACE[] getAllACEs()
    {
        return (ACE[])aceSet.toArray(new ACE[aceSet.size()]);
    }

    //Adding Operations
    /**
     * Adds the resource-level ACE to the ACL if not already present.
     *
     * @param ace The ACE to add
     */
    boolean addResourceACE(ACE ace)
    {
        // The ACE must already point to this ACL as its parent, so ACEs made for another ACL
        // cannot be moved in here.
        if(ace.getParentACL() != this)
        {
            throw new VFSInternalError("ACL cannot add ACEs with a different ACL parent.");
        }
        if (ace.getInheritanceLevel() == 0)
        {
            return addACE(ace);
        }
        return false;
    }
    
    boolean addInheritedACE(ACE ace)
    {
        if (ace.getInheritanceLevel() > 0)
        {
            return addACE(ace);
        }
        return false;
    }
    
    /**
     * Returns false if any ACE is at level 0 or is rejected by the set. All the other ACEs are
     * still added.
     */
    boolean addInheritedACEs(ACE[] aces)
    {
        boolean allAdded = true;
        for(int i = 0; i < aces.length; i++)
        {
            if(aces[i].getInheritanceLevel() > 0)
            {
                if(!addACE(aces[i]))
                {
                    allAdded = false;
                }
            }
            else
            {
                allAdded = false;
            }
        }
        return allAdded;
    }
    
    private boolean addACE(ACE ace)
    {
        // TreeSet rejects an ACE that compares equal to one already present. In that case the
        // parent is not reassigned and false is returned.
        boolean wasAdded = aceSet.add(ace);
        if(wasAdded)
        {
            ace.setParentACL(this);
        }
        return wasAdded;
    }
    
    //Removal operations
    public boolean removeResourceACE(String principalName, int principalType, int aceType)
    {
        ACE ace = getResourceACE(principalName, principalType, aceType);
        return removeResourceACE(ace);
    }
    
    /**
     * Removes an ACE attached to the ACL.  Returns true if the
     * ACE existed and was removed, false otherwise.
     *
     * @param ace The ACE to remove
     */
    public boolean removeResourceACE(ACE ace)
    {
        // Only level-0 ACEs can be removed here. Inherited ones go through the clear methods.
        if(ace == null || ace.getInheritanceLevel() != 0)
        {
            return false;
        }
        return aceSet.remove(ace);
    }
    
    //Remove all permissions operations
    boolean clearAllInheritedACEs()
    {
        if(aceSet.size() == 0)
        {
            return false;
        }
        // ACEs are collected first and removed afterwards, because removing from the TreeSet while
        // iterating it would throw ConcurrentModificationException.
        List toBeRemoved = new ArrayList();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            if(anACE.getInheritanceLevel() > 0)
            {
                toBeRemoved.add(anACE);
            }
        }
        return aceSet.removeAll(toBeRemoved);
    }
    
    /**
     * For example, level 2 with clearAllLevelsAbove removes levels 2, 3 and so on. Level 0 with
     * clearAllLevelsAbove removes every ACE, including the resource's own.
     */
    boolean clearInheritedACEs(int inheritanceLevel, boolean clearAllLevelsAbove)
    {
        if(aceSet.size() == 0)
        {
            return false;
        }
        List toBeRemoved = new ArrayList();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            int anACEInheritanceLevel = anACE.getInheritanceLevel();
            if(anACEInheritanceLevel == inheritanceLevel ||
            	(clearAllLevelsAbove && anACEInheritanceLevel > inheritanceLevel))
            {
                toBeRemoved.add(anACE);
            }
        }
        return aceSet.removeAll(toBeRemoved);
    }

    /**
     * Clears the flag in place on every ACE, resource-level ones included.
     */
    void clearAllTakeOwnershipFlags()
    {
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            anACE.clearTakeOwnershipFlag();
        }
    }

    //Size operations
    public int countACEs()
    {
        return aceSet.size();
    }

    //ACE cloning operations
    ACE[] cloneAllACEs()
    {
        ACE[] clonedACEs = new ACE[aceSet.size()];
        int count = 0;
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE currentACE = (ACE)it.next();
            clonedACEs[count] = (ACE)currentACE.clone();
            count++;
        }
        return clonedACEs;
    }
    

    /**
     * Copies only the array. Its elements are the same level-0 ACE objects that listResourceACEs
     * returns.
     */
    ACE[] cloneResourceACEs()
    {
        return listResourceACEs().clone();
    }
    
    /**
     * Inherited levels are copied. For example, level 1 without cloneAllAboveLevel returns copies
     * of the level-1 ACEs only.
     */
    ACE[] cloneACEsAtLevel(int levelToClone, boolean cloneAllAboveLevel)
    {
        if(aceSet.size() == 0)
        {
            return new ACE[0];
        }

        List returnedACEs = new ArrayList();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE anACE = (ACE)it.next();
            int inheritanceLevel = anACE.getInheritanceLevel();
            if(inheritanceLevel == levelToClone ||
            	(cloneAllAboveLevel && inheritanceLevel > levelToClone))
            {
                returnedACEs.add(anACE.clone());
            }
        }
        return (ACE[])returnedACEs.toArray(new ACE[returnedACEs.size()]);
    }
        
    //-----------------------------------------------------
    //    Comparison, cloning, and printing methods
    //-----------------------------------------------------

    public int hashCode()
    {
        // The ACE hashes are summed, so the result does not depend on iteration order. Lists that
        // are equal under equals therefore hash alike.
        int hashValue = 23;
        hashValue += getResourceOwner().hashCode();
        hashValue += hasInheritPermissions() ? 1 : 0;
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            hashValue += ((ACE)it.next()).hashCode();
        }
        return hashValue;
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof ACL))
        {
            return false;
        }
        ACL other = (ACL)obj;
        if(!getResourceOwner().equals(other.getResourceOwner()))
        {
            return false;
        }
        if(hasInheritPermissions() != other.hasInheritPermissions())
        {
            return false;
        }
        
        //Does a deep ACL comparison
        return aceSet.equals(other.aceSet);
    }
    
    /**
     * The superclass clone would share the TreeSet, so a fresh set is filled with copies of each
     * ACE. Changes to the copy then never reach this ACL.
     */
    public Object clone()
    {
        ACL clonedACL = null;
        try
        {
            clonedACL = (ACL)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // Not reached in practice, because this class implements Cloneable.
            return null;
        }
        
        //Clear the ACEset and create a deep clone of the acl set
        //parameters.
        clonedACL.aceSet = new TreeSet();
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE currentACE = (ACE)it.next();
            ACE clonedACE = (ACE)currentACE.clone();
            clonedACL.aceSet.add(clonedACE);            
        }
        return clonedACL;
    }
    
    public String toString()
    {
        return VFSUtils.metadataToString(this);
    }


    /**
     * The principal is bound to the thread because isAllowed reads it through isResourceOwner.
     * Whether READ is allowed depends on which of the two ACEs sorts first.
     */
    public static void main(String[] args)
    {
        /*
		 * Test website operation
		 */
		// Assume the logged on user have the principal "test_user", with roles
		// "cs101" and "cs102" assigned.
		String testUser = "test_user";
		String[] roles =
		{ "cs101", "cs102" };
		GenericPrincipal testGenericPrincipal = new GenericPrincipal(testUser,
			null, Arrays.asList(roles));
		ThreadData.setPrincipal(testGenericPrincipal);

		/*
		 * Test ACLs operation
		 */
		//Main method as unit test:
		ACL aclList = new ACL();
		aclList.setResourceOwner(testUser);
		
		ACE ace = aclList.getResourceACE(testUser, USER, ALLOW, true);
		ace.setSeeFlag(true);
		ace.setReadFlag(true);
		ace.setWriteFlag(true);
		ace.setManageFlag(true);
		aclList.addResourceACE(ace);
		
		ace = aclList.getResourceACE(testUser, USER, DENY, true);
		ace.setReadFlag(true);
		aclList.addResourceACE(ace);
		
		System.out.println("Test ACL XML file:\n\n" + aclList);
		
		System.out.println("ALLOWS READ: " + aclList.isAllowed(VFSOperation.OPEN_READ_STREAM));
		System.out.println("ALLOWS WRITE: " + aclList.isAllowed(VFSOperation.OPEN_WRITE_STREAM));
		System.out.println("ALLOWS DELETE: " + aclList.isAllowed(VFSOperation.DELETE_FILE));
    }

    //----------------------------------------------------------
    //              PACKING AND UNPACKING METHODS
    //----------------------------------------------------------
    
    /**
     * Extracts the information in the information node to fill in
     * the parameters of this ACL and the associated ACEs.
     *
     */
    public void unpack(Element tree) throws VFSMetadataParseException
    {
        // The element must be named "acl". It needs a non-empty resource_owner and a non-empty
        // inherit attribute.
        if (tree == null || !tree.getNodeName().equals(ACL_TAG))
        {
            throw new VFSMetadataParseException(
            	"Error parsing ACL Node, node has wrong tag name: " + 
                tree.getNodeName());
        }
        
        //Gets the ACL resource owner and inherit attribute data
        String value = tree.getAttribute(RESOURCE_OWNER_ATTR);
        if(value == null || value.length() == 0)
        {
            throw new VFSMetadataParseException("No value for ACL attribute '" +
            	RESOURCE_OWNER_ATTR + "' found");
        }
        setResourceOwner(value);
        
        value = tree.getAttribute(ACL_INHERIT_ATTR);
        if(value == null || value.length() == 0)
        {
            throw new VFSMetadataParseException("No value for ACL attribute '" +
            	ACL_INHERIT_ATTR + "' found");
        }
        // Any inherit value other than exactly "true" turns inheritance off.
        setInheritPermissions("true".equals(value));
        
        //Gets the attached Access Control Entries
        NodeList aceNodeList = tree.getElementsByTagName(ACE.ACE_TAG);
        
        for(int i = 0; i < aceNodeList.getLength(); i++)
        {
            Element child = (Element)aceNodeList.item(i);
            ACE ace = new ACE(this);
            ace.unpack(child);
            // Adds straight to the set, so the level and parent checks in addACE are bypassed.
            // ACEs already in the set are kept, so unpacking into a filled ACL merges the two.
            aceSet.add(ace);
        }
    }
        
    /**
     * Gets the element node which describes this ACL.  All potential
     * child relationships are described.
     *
     */
    public Element pack(Document doc)
    {
        Element aclElement = doc.createElement(ACL_TAG);
        Attr attribute = doc.createAttribute(RESOURCE_OWNER_ATTR);
        attribute.setValue(getResourceOwner());
        aclElement.setAttributeNode(attribute);
        
        attribute = doc.createAttribute(ACL_INHERIT_ATTR);
        // Written as "true" or "false", which unpack reads back unchanged.
        attribute.setValue(hasInheritPermissions() + "");
        aclElement.setAttributeNode(attribute);
        
        // ACEs are written in set order, so they are evaluated in the same order after unpacking.
        Iterator it = aceSet.iterator();
        while(it.hasNext())
        {
            ACE ace = (ACE)it.next();
            aclElement.appendChild(ace.pack(doc));
        }
        
        return aclElement;
    }
    
    
    
}
