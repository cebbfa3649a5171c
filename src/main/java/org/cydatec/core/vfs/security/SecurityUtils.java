package org.cydatec.core.vfs.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.VFSInternalError;
import org.cydatec.core.vfs.metadata.VFSMetadata;
import org.cydatec.core.vfs.metadata.handlers.VFSPermissionsHandler;

/**
 * Utility methods for manipulating ACLs, ACEs, and calculating file
 * hash code values for comparisons.  This class cannot be instantiated.
 *
 *
 * 
 */
public class SecurityUtils implements SecurityConstants
{
    
    private SecurityUtils()
    {
    }

    
    
    /**
     * Calculates and returns the MD5 hash value for a given file.
     *
     * @param f The file to hash
     */
    public static byte[] calculateMD5(File f) throws IOException
    {
        // MD5 gives a 16-byte result.
        return calculateDigestValue(f, "MD5");
    }

    /**
     * Calculates and returns the SHA hash value for a given file.
     *
     * @param f The file to hash
     */
    public static byte[] calculateSHA(File f) throws IOException
    {
        // "SHA" is the standard Java name for SHA-1, which gives a 20-byte result.
        return calculateDigestValue(f, "SHA");
    }    
    
    private static byte[] calculateDigestValue(File f, String algorithm)
        throws IOException
    {
        // The stream opened here is closed by the overload it is passed to.
        return calculateDigestValue(new FileInputStream(f), algorithm);
    }    
    
    private static byte[] calculateDigestValue(InputStream in, String algorithm)
        throws IOException
    {
        MessageDigest alg = null;        
        int ch;
        in = new BufferedInputStream(in);
        try
        {
            alg = MessageDigest.getInstance(algorithm);
            while((ch = in.read()) != -1)
            {
                alg.update((byte)ch);
            }
        }
        catch(NoSuchAlgorithmException e)
        {
            // An unknown algorithm name is reported as an IOException, so callers handle only one
            // checked exception.
            throw new IOException("No such digest algorithm found");
        }
        finally
        {
            try 
            {
                // Close failures are ignored, so a digest that was fully read is still returned.
                if(in != null) in.close();
            }
            catch(IOException e) 
            {
            }
        }
        
        return alg.digest();
    }

    /**
     * Displays an array of bytes in a space-separated, human readable
     * hexadecimal format.
     */
    public static String byteArrayToString(byte[] hash)
    {
        String output = "";
        for (int i=0; i < hash.length; i++)
        {
            // Masking turns a signed byte into 0 to 255. For example, byte -1 becomes 255 and
            // prints as "FF".
            int v = hash[i] & 0xFF;
            if (v < 16)
            {
                // Pads single hex digits, so { 0x0A, 0xFF } prints as "0A FF " with a trailing
                // space.
                output += "0";
            }
            output += Integer.toString(v, 16).toUpperCase() + " ";
        }
        return output;        
    }

    
    
    //------------------------------------------------------------------------
    //---------------------  ACL/ACE MANIPULATORS  ---------------------------
    //------------------------------------------------------------------------    
    
    
    
    
    
    
    /**
     * Forces a metadata object to inherit all of its parent's permissions
     * down one inheritance level.
     * 
     * @param resourceMetadata
     */
    public static void inheritAllPermissionsFromContainer(
    	VFSMetadata parentMetadata, VFSMetadata resourceMetadata)
    {
        // Level-0 ACEs come back as live objects, but increaseInheritanceLevel copies every ACE
        // before changing it, so the parent's ACL is left untouched.
        ACE[] acesToInherit = getMetadataACL(parentMetadata).listAllACEs();
        String ownerInheritingFrom = getResourceOwner(parentMetadata);
        
        //Inheritance level 1 because top level is inheritance level 0.
        acesToInherit = increaseInheritanceLevel(acesToInherit);
        // Clears every inherited level on the child before adding, and keeps the child's own
        // level-0 ACEs.
        inheritPermissions(resourceMetadata, ownerInheritingFrom, acesToInherit,
            1, true);
    }
    
    /**
     * Adds the given ACEs as inherited ACEs of the resource after clearing
     * the inherited ACEs at inheritanceLevel, and above it if
     * clearAllLevelsAbove is true.  TAKE_OWNERSHIP flags are cleared from
     * the inherited ACEs if the resource owner differs.
     *
     * @param resourceMetadata The resource metadata to assign the inherited permissions to
     * @param ownerInheritingFrom The owner of the resource inherited from, which is required
     * to know if the take ownership permissions still belong to the owner after the
     * inherit operation is complete.
     * @param acesToInherit The ACEs set to inherit
     * @param inheritanceLevel The level to have deleted inherited ACEs at
     * @param clearAllLevelsAbove Clears all ACEs at levels above inheritanceLevel if
     * true, clears only ACEs at level inheritanceLevel if false
     * @return True if all ACEs were inherited, false otherwise
     */
    public static boolean inheritPermissions(VFSMetadata resourceMetadata,
    	String ownerInheritingFrom, ACE[] acesToInherit, int inheritanceLevel,
        boolean clearAllLevelsAbove)
    {
        // Owners are compared as exact, case-sensitive strings.
        String ownerInheritingTo = getResourceOwner(resourceMetadata);
        acesToInherit = clearTakeOwnershipIfNotOwner(ownerInheritingFrom,
        	ownerInheritingTo, acesToInherit);
	
        ACL resourceACL = getMetadataACL(resourceMetadata);
        // Clearing before adding lets repeated inheritance replace old inherited ACEs instead of
        // piling up next to them.
        resourceACL.clearInheritedACEs(inheritanceLevel, clearAllLevelsAbove);
        // Returns false if any ACE is at level 0 or already present in the set.
        return resourceACL.addInheritedACEs(acesToInherit);
    }
    
    /**
     * Returns clones of the given ACEs with their inheritance levels
     * increased by one.
     *
     * @param aces The ACEs to increase the inheritance level on
     */
    public static ACE[] increaseInheritanceLevel(ACE[] aces)
    {
        // Works on copies, so the caller's array and its ACEs keep their old levels.
        ACE[] returnedACEs = new ACE[aces.length];
        for(int i = 0; i < aces.length; i++)
        {
            returnedACEs[i] = (ACE)aces[i].clone();
            returnedACEs[i].setInheritanceLevel(returnedACEs[i].getInheritanceLevel() + 1);
        }
        return returnedACEs;
    }
    
    /**
     * Copies and clears the TAKE_OWNERSHIP flags in a set of ACEs if the
     * 'change of owner' is occurring as a result of an inherit operation.  This
     * ensures that only the originating owner has take ownership permissions
     * on the resource.
     */
    public static ACE[] clearTakeOwnershipIfNotOwner(String ownerInheritingFrom,
    	String ownerInheritingTo, ACE[] inheritedACEs)
    {
        ACE[] returnedACEs = new ACE[inheritedACEs.length];
        for(int i = 0; i < inheritedACEs.length; i++)
        {
            // Always copies, even when the owners match, so the returned ACEs are never the
            // caller's objects.
            returnedACEs[i] = (ACE)inheritedACEs[i].clone();
            //Only need to clear the ownership flag if the resource owner
            //changes.
            if(!ownerInheritingFrom.equals(ownerInheritingTo))
            {
                returnedACEs[i].clearTakeOwnershipFlag();
            }
        }
        return returnedACEs;
    }

    /**
     * Retrieves all ACEs stored in a metadata object's access control list.
     * Note that all of these ACEs are clones of the original objects, so
     * changes to them do not affect the metadata object's ACL.
     *
     */
    public static ACE[] cloneAllACEs(VFSMetadata metadata)
    {
        ACL resourceACL = getMetadataACL(metadata);
        return resourceACL.cloneAllACEs();
    }
    
    /**
     * Gets the resource owner for a given metadata record.
     *
     * @param metadata The metadata record to get the resource owner for
     * @return The name of the resource owner
     */
    public static String getResourceOwner(VFSMetadata metadata)
    {
        ACL acl = getMetadataACL(metadata);
        return acl.getResourceOwner();
    }
    
    /**
     * Checks to see if this resource contains inherited permissions.
     *
     * @return true if inherited permissions are turned on, false otherwise
     */
    public static boolean hasInheritPermissions(VFSMetadata metadata)
    {
        ACL resourceACL = getMetadataACL(metadata);
        return resourceACL.hasInheritPermissions();
    }
    
    //Retrieves the ACL data out of the metadata record.
    public static ACL getMetadataACL(VFSMetadata metadata)
    {
        // The handler must be registered under "permissions" and be a VFSPermissionsHandler, or
        // the cast fails.
        VFSPermissionsHandler permissionsHandler = (VFSPermissionsHandler)
        	metadata.getHandler("permissions");
        return permissionsHandler.getAccessControlList();
    }

    public static void setMetadataACL(VFSMetadata metadata, ACL newACL)
    {
        VFSPermissionsHandler permissionsHandler = (VFSPermissionsHandler)
            metadata.getHandler("permissions");
        permissionsHandler.setAccessControlList(newACL);
    }

    
    //---------------------------------------------------------------
    //Methods for obtaining the name of the current user executing
    //the current operation
    //---------------------------------------------------------------
    
    /**
     * Checks whether the current Cydatec user (the user executing the
     * current thread) is the system administrator.
     *
     */
    public static boolean isAdminUser() throws VFSInternalError
    {
        // Only a principal named exactly "sysadmin" counts as the administrator.
        return (getThreadPrincipalName().equals(ADMIN_USER));
    }
    
    /**
     * Gets the principal name of the current Cydatec user (the user executing the
     * current thread) from the Java internal thread data store.
     * 
     */
    public static String getThreadPrincipalName() throws VFSInternalError
    {
        // A principal of any other type fails the cast with ClassCastException. Only a missing
        // principal becomes a VFSInternalError.
        GenericPrincipal threadPrincipal = (GenericPrincipal)ThreadData.getPrincipal();
        if(threadPrincipal == null)
        {
            throw new VFSInternalError("Cannot obtain users principal to verify identity");
        }
        return threadPrincipal.getName();
    }     
    
    /**
     * Gets the principal of the current Cydatec user (the user executing the
     * current thread) from the Java internal thread data store.
     * 
     */
    public static GenericPrincipal getThreadPrincipal() throws VFSInternalError
    {
        GenericPrincipal threadPrincipal = (GenericPrincipal)ThreadData.getPrincipal();
        if(threadPrincipal == null)
        {
            throw new VFSInternalError("GenericPrincipal missing from local thread data");
        }
        return threadPrincipal;
    }    
}
