package org.cydatec.core.vfs.security;

import java.io.File;
import java.io.IOException;

import org.cydatec.core.utils.PathUtils;
import org.cydatec.core.vfs.MapperConstants;
import org.cydatec.core.vfs.StandardVFS;
import org.cydatec.core.vfs.VFSException;
import org.cydatec.core.vfs.VFSInternalError;
import org.cydatec.core.vfs.VFSMapEntry;
import org.cydatec.core.vfs.VFSOperation;
import org.cydatec.core.vfs.VFSUtils;
import org.cydatec.core.vfs.auditor.VFSEventSupport;
import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.metadata.VFSMetadata;
import org.cydatec.core.vfs.metadata.VFSMetadataException;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;

/**
 * Decides whether the current thread's principal may perform a VFS operation, and applies
 * permission and ownership changes. Metadata loaded with a release-lock flag of false stays
 * locked, and each path here unlocks or saves it before returning or throwing.
 */
public final class VFSSecurityManager implements SecurityConstants,
        MapperConstants {
  
  private final String allPermissionsKey = 
                             "org.cydatec.core.vfs.security.VFSSecurityManager.ALL_PERMISSIONS_ALLOWED";
  
  /** The base mapping of the VFS */
  private VFSMapEntry vfsBaseMapping;
  
    /**
     * Constructs a VFSSecurityManager with the root base mapping the user is working in.
     * 
     * @param vfsBaseMapping
     *          the base mapping of the VFS
     */
    public VFSSecurityManager(VFSMapEntry vfsBaseMapping) {
        this.vfsBaseMapping = vfsBaseMapping;
    }
  
  /**
   * Overloaded version of {@link #checkPermissionsForOp(VFSOperation, String, boolean)}. 
   * Saves the client having to check for and load the metadata. This method uses 
   * the physical path of the mapping.
   * <p>Also see: {@link VFSMapEntry#getPhysical()}
   * <p>See {@link VFSOperation} for a list of the permission flag
   * values. 
   * 
   * @param operation the operation to check
   * @param resourceMapping the mapping entry for the working directory
   * @param checkCanSeeParent whether the parent directory must also be visible
   * 
   * @return "true" if permission granted, "false" if denied
   * @throws IOException if an error occurs loading the metadata file
   * @throws VFSMetadataException if the metadata is invalid
   * 
   * @see VFSOperation
   */
  public boolean checkPermissionsForOp(VFSOperation operation, 
            VFSMapEntry resourceMapping, boolean checkCanSeeParent)
          throws IOException, VFSMetadataException {
  
    String physicalPath = resourceMapping.getPhysical();
    
    return checkPermissionsForOp(operation, physicalPath, checkCanSeeParent);
  }
  
  
  /**
   * Overloaded version of {@link #checkPermissionsForOp(VFSOperation, VFSMetadata)}. 
   * Saves the client having to check for and load the metadata. 
   * <p>See {@link VFSOperation} for a list of the operation constants. 
   * 
   * @param operation the operation to check
   * @param physicalPathToResource the physical path of the resource
   * @param checkCanSeeParent whether the parent directory must also be visible
   * 
   * @return "true" if permission granted, "false" if denied
   * @throws IOException if an error occurs loading the metadata file
   * @throws VFSMetadataException if the metadata to check is null 
   * 
   * @see VFSOperation
   */
  public boolean checkPermissionsForOp(VFSOperation operation, 
              String physicalPathToResource, boolean checkCanSeeParent) 
                        throws IOException, VFSMetadataException {
    
    // The default full-permission check runs first, so the metadata is only loaded when that check
    // fails. It is loaded with its lock released, because this path only reads it.
    boolean operationAllowed = hasAllPermissions(physicalPathToResource);
    
    if (!operationAllowed){
        // The false argument skips a second full-permission check on the same path, since it was
        // just done above.
        VFSMetadata resourceMetadata = VFSMetadataFactory
                .loadMetadata(physicalPathToResource, true);
        // If is forbiden, check the ACLs.
        operationAllowed = isOperationAllowed(operation, resourceMetadata, false);
    }
    
    // The operation result is computed before the parent check. The resource metadata is therefore
    // loaded even when the parent turns out to be hidden.
    if (checkCanSeeParent){
      // Check if can see parent obj...
      return canSeeParentDir(physicalPathToResource) && operationAllowed;
    }else{
        return operationAllowed;
    }
  }


  /**
   * Overloaded version of {@link #checkPermissionsForOp(VFSOperation, VFSMetadata)}. 
   * Saves the client having to check for and load the metadata. 
   * <p>See {@link VFSOperation} for a list of the operation constants. 
   * 
   * @param operation the operation to check
   * @param parentMetadata the metadata of the parent resource 
   * @param resourceMetadata an initialised metadata object
   * 
   * @return "true" if permission granted, "false" if denied
   * @throws VFSMetadataException if the metadata to check is null 
   * 
   * @see VFSOperation
   */
  public boolean checkPermissionsForOp(VFSOperation operation, 
          VFSMetadata parentMetadata, VFSMetadata resourceMetadata) throws VFSMetadataException {
    
    // A null parent means the resource is the VFS root. It has nothing above it to be visible
    // from, so only the resource itself is checked.
    if (parentMetadata != null){
      // The resource must be visible (EXISTS) in its parent before the operation on it is
      // considered at all.
      return canSeeResource(parentMetadata) 
                  && checkPermissionsForOp(operation, resourceMetadata);
    }else{
      return checkPermissionsForOp(operation, resourceMetadata);
    }
  }
  
  
  
  /**
   * Checks whether the operation is allowed on a resource given its metadata. 
   * <p>See {@link VFSOperation} for a list of the operation constants. 
   * 
   * @param operation the operation to check
   * @param resourceMetadata an initialised metadata object
   * 
   * @return "true" if permission granted, "false" if denied
   * @throws VFSMetadataException if the metadata to check is null 
   * 
   * @see VFSOperation
   */
  public boolean checkPermissionsForOp(VFSOperation operation, 
          VFSMetadata resourceMetadata) throws VFSMetadataException {

    return isOperationAllowed(operation, resourceMetadata);
  }
  
  
  private boolean isOperationAllowed(VFSOperation operation, 
                                     VFSMetadata metadata)
   throws VFSMetadataException {
    return isOperationAllowed(operation, metadata, true);
  }
  
  private boolean isOperationAllowed(VFSOperation operation, 
           VFSMetadata metadata, boolean checkHasAllPermissions)
          throws VFSMetadataException {
    // Missing metadata or a missing ACL is an error rather than a denial, so callers must handle
    // VFSMetadataException separately from a false result.
    if (metadata == null){
      throw new VFSMetadataException("No metadata found for resource.");
    }
    
    if (checkHasAllPermissions){
      if (this.hasAllPermissions(metadata.getFilename())){
        return true;
      }
    }
    
    if (StandardVFS.DEBUG){
      StandardVFS.log("Checking if '"+ SecurityUtils.getThreadPrincipalName() 
          + "' has permissions on '" + metadata.getFilename() 
          + "' for op: " + operation);
    }
    ACL acl = SecurityUtils.getMetadataACL(metadata);
    
    if (acl == null)
      throw new VFSMetadataException("No ACL exists in permission handler for resource.");
    
    
    boolean result = acl.isAllowed(operation);
    if (StandardVFS.DEBUG){
      StandardVFS.log("Permissions check result: " + result);
    }
    return result;
  }
  
  
  public boolean canSeeParentDir(String mappedPath) 
       throws IOException, VFSMetadataException {
    
    // The root has no parent inside the VFS, so it is always visible. The comparison is an exact
    // string match against the base mapping's physical path.
    if (mappedPath.equals(vfsBaseMapping.getPhysical()))
        return true;
    
    // If could list parent they could see self
    String parentDir = PathUtils.dotdot(mappedPath);
    return canSeeResource(parentDir);
  }
  
  
  public boolean canSeeResource(String mappedPath) 
       throws IOException, VFSMetadataException {
    if (hasAllPermissions(mappedPath))
      return true;
    
    VFSMetadata metadata = VFSMetadataFactory.loadMetadata(mappedPath, true);
    return canSeeResource(metadata);
  }
  
  
  
  /**
   * Returns "true" if the resource is visible or "false" if it is not
   *
   * @param metadata the metadata of the resource
   * @return "true" if resource is visible or "false" if it is not
   */
  public boolean canSeeResource(VFSMetadata metadata) throws VFSMetadataException {

    return isOperationAllowed(VFSOperation.EXISTS, metadata);
  }
  
  
 
  /**
   * Whether the currently authenticated user has full permission on resource,
   * by default (ie by being the sysadmin or the resource being in the user's 
   * own space). 
   * 
   * A pre-requisite to returning true for this method is existence of metadata 
   * file for the resource. Returns false if there is no metadata file. 
   * 
   */
  private boolean hasAllPermissions(String physicalPath){
      
      if (StandardVFS.DEBUG){
          StandardVFS.log("Checking if '"+ SecurityUtils.getThreadPrincipalName() 
              + "' has ALL permissions by default for resource: " + physicalPath);
      }
      
      
      // Without a metadata file nobody gets default full permissions, not even sysadmin. The
      // decision then falls to the ACL path, which fails when no metadata is found.
      if (!VFSMetadataFactory.exists(physicalPath)){
          if (StandardVFS.DEBUG){
              StandardVFS.log("hasAllPermissions: No metadata found: false");
          }
          
          return false;
      }
      
    String userPrincipal = SecurityUtils.getThreadPrincipalName();
    
    // If user is the sysadmin then yes
    if (userPrincipal.equals(ADMIN_USER)){
        if (StandardVFS.DEBUG){
            StandardVFS.log("hasAllPermissions: Is sysadmin : true");
        }
        return true;
    }
    
    // If is in the users own space then yes
    String usersPersonalDir = USERSPACE_ROOT_PATH_NAME + "/" + userPrincipal;
    // Matching whole path elements stops one user's name from matching another's. For principal
    // u1, "/v/.bod-users/u1/doc" matches, but "/v/.bod-users/u10/doc" and "/v/x.bod-users/u1" do
    // not.
    if (containsPathSegments(physicalPath, usersPersonalDir)){
        if (StandardVFS.DEBUG){
            StandardVFS.log("hasAllPermissions: Is users own space: true");
        }
        return true;
    }
    
    // Otherwise no
    if (StandardVFS.DEBUG){
      StandardVFS.log("hasAllPermissions: false");
    }
    return false;
  }
  
  
  /**
   * Whether the path contains the given segments as whole path elements,
   * i.e. bounded by the start or end of the path or by a separator.
   */
  private static boolean containsPathSegments(String path, String segments){
    int index = path.indexOf(segments);
    while (index >= 0){
      int end = index + segments.length();
      boolean startsElement = (index == 0) || path.charAt(index - 1) == '/';
      boolean endsElement = (end == path.length()) || path.charAt(end) == '/';
      if (startsElement && endsElement){
        return true;
      }
      // A rejected match may overlap a later valid one, so the search restarts one character past
      // the current hit rather than past its end.
      index = path.indexOf(segments, index + 1);
    }
    return false;
  }
  
  
  /**
   * Returns the permissions of a resource if the user may see its parent
   * directory and get its permissions.
   * 
   * @param resourceMapping the mapping entry for the resource
   * @return the permissions object holding the resource ACL
   * @throws AccessDeniedException if the user may not get the permissions
   * @throws VFSException if the metadata is invalid
   * @throws IOException if an error occurs loading the metadata file
   */
  public PermissionsObject getPermissions(VFSMapEntry resourceMapping) 
      throws AccessDeniedException, IOException, VFSException {
   
    String physicalPath = resourceMapping.getPhysical();
    // Both checks are evaluated before deciding, and the metadata is loaded with its lock released
    // because the ACL is only read.
    boolean canSeeParentDir = canSeeParentDir(physicalPath);
    
    
    VFSMetadata metadata = VFSMetadataFactory.loadMetadata(physicalPath, true);
    boolean canGetPermissions = 
      checkPermissionsForOp(VFSOperation.GET_PERMISSIONS, metadata);

    if (canSeeParentDir && canGetPermissions){
      ACL acl = SecurityUtils.getMetadataACL(metadata);
      return new PermissionsObject(resourceMapping, acl);
    }else{
      throw new AccessDeniedException("User does not have permission to get" +
            " resource ACL");
      
    }
  }


  
  public void setPermissions(PermissionsObject newPermissions, 
                      VFSMapEntry resourceMapping, VFSEventSupport eventSupport) 
          throws IOException, VFSException, AccessDeniedException{
    String resourcePath = resourceMapping.getPhysical();
    
    VFSMetadata parentMetadata = null;
    VFSMetadata resourceMetadata = null;
    boolean canChangePermissions = false;
    
    try{
      
      // The parent and the resource are both loaded locked (false), so they stay locked until
      // saved or force-unlocked below.
      parentMetadata = getContainingParentMetadata(resourcePath, false);
      resourceMetadata = VFSMetadataFactory.loadMetadata(resourcePath, false);
      
      if (parentMetadata != null){
        
        canChangePermissions = 
          checkPermissionsForOp(VFSOperation.SET_PERMISSIONS, 
                                     parentMetadata, resourceMetadata);
      }else{
        canChangePermissions = 
                checkPermissionsForOp(VFSOperation.SET_PERMISSIONS, 
                                           resourceMetadata);
        
      }
    }finally{
      // The finally block also runs when loading or checking throws. In that case
      // canChangePermissions is still false, so both locks are released, a failed event is fired,
      // and the AccessDeniedException thrown here replaces the original exception.
      if (!canChangePermissions){  
        // Unlock metadata   
        VFSMetadataFactory.forceUnlock(resourceMetadata);
        if (parentMetadata != null)
          VFSMetadataFactory.forceUnlock(parentMetadata);
        
        // Fire event
        ACL currentACL = (resourceMetadata == null) ? 
                    null : SecurityUtils.getMetadataACL(resourceMetadata);
        eventSupport.fireVFSEvent(SecurityUtils.getThreadPrincipalName(),
                          VFSEventType.PERMISSIONS_CHANGE_EVENT, resourceMapping, 
                          currentACL, false);
        
        throw new AccessDeniedException("User no longer has permission to change permissions.");      
      }
    }
    
    // Success
    ACL currentACL = SecurityUtils.getMetadataACL(resourceMetadata);
    ACL newACL = newPermissions.getAccessControlList();
    
    boolean currentInheritance = currentACL.hasInheritPermissions();
    boolean newInheritance = newACL.hasInheritPermissions();
    // A switch of the inheritance flag in either direction forces propagation of ACEs at all
    // levels, not just level 0.
    boolean propagateAllLevels = (currentInheritance != newInheritance);
    
    
    // Owner validation runs against the ACL still stored in the metadata, so it must happen before
    // any inherited ACEs are cleared or pulled in.
    validateAndSetMetadataACL(resourceMetadata, newACL);
     
    // Check inheritance change and fix metadata if necessary
    // (the root has no parent to inherit from)
    if (currentInheritance && !newInheritance){
      newACL.clearAllInheritedACEs();
    }else if (!currentInheritance && newInheritance && parentMetadata != null){      
      SecurityUtils.inheritAllPermissionsFromContainer(parentMetadata, 
                                                       resourceMetadata);
    }
    
    // Unlock parent metadata as don't need to hold any longer
    if (parentMetadata != null)
      VFSMetadataFactory.forceUnlock(parentMetadata);
    
    // Perform permissions propagation of resource metadata
    boolean operationSuccessful = false;
    try{
      File resourceFile = new File(resourceMapping.getPhysical());
      // For a directory the recursion saves the resource metadata itself as the level-0 parent. A
      // plain file is simply saved.
      if (resourceFile.isDirectory()){
          propagatePermissionsRecursion(resourceFile, resourceMetadata, 
            0, propagateAllLevels);
        
      }else{
        VFSMetadataFactory.saveMetadata(resourceMetadata);
      }
      
    } catch (Throwable e){
      // Unlock metadata   
      VFSMetadataFactory.forceUnlock(resourceMetadata);
      
      // Fire event
      eventSupport.fireVFSEvent(SecurityUtils.getThreadPrincipalName(),
              VFSEventType.PERMISSIONS_CHANGE_EVENT, resourceMapping, 
              currentACL, newACL, operationSuccessful);
      
      // Whatever the failure, the resource lock is released and a failed change event is fired
      // before the exception propagates.
      throw e;
    }
    
    operationSuccessful = true;
    
    // Unlock metadata   
    VFSMetadataFactory.forceUnlock(resourceMetadata);
    
    // Fire event
    eventSupport.fireVFSEvent(SecurityUtils.getThreadPrincipalName(),
                      VFSEventType.PERMISSIONS_CHANGE_EVENT, resourceMapping, 
                      currentACL, newACL, operationSuccessful);
    
  }
  
  
  private void propagatePermissionsRecursion(File parentDir, 
                  VFSMetadata lockedParentMetadata, int levelToPropagate, 
                  boolean propagateAllAboveLevel) 
          throws IOException, VFSException{
    
      // Gather ACEs to inherit that fulfill level to propagate.
      ACL parentDirACL = SecurityUtils.getMetadataACL(lockedParentMetadata);
      String ownerInheritingFrom = parentDirACL.getResourceOwner();
      
      // ACEs are taken at the current level, or at that level and above when all levels propagate.
      // They are then pushed one level deeper, so that at the top call ACEs at level 0 reach the
      // children as level 1.
      ACE[] acesToInherit = parentDirACL.cloneACEsAtLevel(
                            levelToPropagate, propagateAllAboveLevel);
      
      acesToInherit = SecurityUtils.increaseInheritanceLevel(acesToInherit);
      levelToPropagate++;
      
      // Gather lists
      String[] metadataPaths = VFSUtils.getAllMetadataPaths(parentDir, true);
      String[] subDirPaths = VFSUtils.getAllSubdirectoryPaths(parentDir);
      
      
      // Update all files in current dir. These will be unlocked as they are
      // only propagating to subdirs.
      
      for (int i=0; i<metadataPaths.length; i++){
        VFSMetadata metadata = null;
        
        try{
          metadata = VFSMetadataFactory.loadMetadata(metadataPaths[i], false);
          
          if (SecurityUtils.hasInheritPermissions(metadata)){
            SecurityUtils.inheritPermissions(metadata, ownerInheritingFrom, 
                                       acesToInherit, levelToPropagate, 
                                       propagateAllAboveLevel);
            
              VFSMetadataFactory.saveMetadata(metadata);
          }
          
        }catch(Exception e){
          if (metadata != null)
            VFSMetadataFactory.forceUnlock(metadata);
          
          // Perform best effort only
          System.err.println("Unable to propagate permissions to resource file:\n"
                             + metadataPaths[i] + "\nProblem:\n" + e);
        }
      }

      // Lock subdir metadata and do inheritance
      VFSMetadata[] subDirMetadata = new VFSMetadata[subDirPaths.length];
      // Subdirectories that inherit are kept locked in subDirMetadata until their own recursive
      // call saves them. A null entry marks where propagation stops in the tree.
      for (int i=0; i<subDirPaths.length; i++){
        
        VFSMetadata metadata = null;
        try{
          metadata = VFSMetadataFactory.loadMetadata(subDirPaths[i], false);
          
          if (SecurityUtils.hasInheritPermissions(metadata)){
            subDirMetadata[i] = metadata;
            SecurityUtils.inheritPermissions(metadata, ownerInheritingFrom, 
                                         acesToInherit, levelToPropagate, 
                                         propagateAllAboveLevel);
          }else{
            // Propagation ends at this directory in the tree
            subDirMetadata[i] = null;
            VFSMetadataFactory.forceUnlock(metadata);
          }
        }catch(Exception e){
          subDirMetadata[i] = null;
          if (metadata != null)
            VFSMetadataFactory.forceUnlock(metadata);
          
          System.err.println("Unable to propagate permissions to subdirectory:\n"
              + subDirPaths[i] + "\nProblem:\n" + e);
        }
      }
      
      // Down and dirty way to unlock on error
      try{
        // Save parent dir metadata
            VFSMetadataFactory.saveMetadata(lockedParentMetadata);
      }catch (Exception e){
        String problemDir = PathUtils.normalisePath(parentDir.getPath(), true);
        String errorMessage = "Unable to propagate permissions to resource directory:\n"
                        + problemDir + "\nProblem:\n" + e;
        System.err.println(errorMessage);
        
        VFSMetadataFactory.forceUnlock(lockedParentMetadata);
        
        // Unlock subdirs that have not yet been propagated to
        for (int i=0; i<subDirMetadata.length; i++){
            if (subDirMetadata[i] != null)
                VFSMetadataFactory.forceUnlock(subDirMetadata[i]);
        }
        
        throw new VFSException(errorMessage, e);
      }
      
      // Recursively propagate changes
      for (int i=0; i<subDirPaths.length; i++){
        if (subDirMetadata[i] != null){
          // Each subdirectory becomes the locked parent of the next level, carrying the
          // incremented level.
          try{
          propagatePermissionsRecursion(new File(subDirPaths[i]), 
                    subDirMetadata[i], levelToPropagate, propagateAllAboveLevel);
          }catch (Exception e){
            // Unlock this and the later subdirs that the failure left unpropagated
            for (int j=i; j<subDirMetadata.length; j++){
              if (subDirMetadata[j] != null)
                VFSMetadataFactory.forceUnlock(subDirMetadata[j]);
            }
            throw e;
          }
        }
      }
    }
  

  private void validateAndSetMetadataACL(VFSMetadata resourceMetadata, 
                                         ACL newACL){
    
    ACL currentACL = SecurityUtils.getMetadataACL(resourceMetadata);
    String currentOwner = currentACL.getResourceOwner();
    String newOwner = newACL.getResourceOwner();
    
    // Validate ownership
    if (!currentOwner.equals(newOwner)){
      // Ownership changes must be performed via 'take ownership'
      // so undo any other owner change.
      newACL.setResourceOwner(currentOwner);
      
      // Validate take ownership flags
      ACE[] newACEs = newACL.getAllACEs();
      for (int i=0; i<newACEs.length; i++){
        // An ACE keeps its take-ownership flag only if the current ACL has an ACE with the same
        // principal name, principal type, ACE type and inheritance level. Otherwise the flag is
        // cleared.
        ACE currentACE = currentACL.getACE(
                                 newACEs[i].getPrincipalName(), 
                                 newACEs[i].getPrincipalType(), 
                                 newACEs[i].getACEType(),
                                 newACEs[i].getInheritanceLevel());
      
        if (currentACE != null){
          newACEs[i].overrideTakeOwnershipFlag(
                               currentACE.hasTakeOwnershipFlag());
        }else{
          newACEs[i].overrideTakeOwnershipFlag(false);
        }
      }
    }

    // Set the metadata
    SecurityUtils.setMetadataACL(resourceMetadata, newACL);
  }
  
  
  public void takeOwnershipOfResource(VFSMapEntry resourceMapping,
           VFSEventSupport eventSupport) 
       throws AccessDeniedException, IOException, VFSMetadataException {

    boolean operationSuccessful = false;
    String oldOwner = null;
    String newOwner = null;
    boolean ownerChanged = false;
    VFSMetadata metadata = null;
   
    try{
      newOwner = SecurityUtils.getThreadPrincipalName();
      String physicalPath = resourceMapping.getPhysical();
      
      boolean canSeeParentDir = canSeeParentDir(physicalPath);
      // The metadata is loaded locked. The finally block either saves it when the owner was
      // changed or force-unlocks it, including when access is denied.
      metadata = VFSMetadataFactory.loadMetadata(physicalPath, false);
      
      ACL acl = SecurityUtils.getMetadataACL(metadata);
      oldOwner = acl.getResourceOwner();
      
      boolean canPerformOperation = 
        checkPermissionsForOp(VFSOperation.TAKE_OWNERSHIP, metadata);
      
      if ( !(canSeeParentDir && canPerformOperation) ){
        throw new AccessDeniedException("User does not have permission to get" +
          " resource ACL");
      }
      
      acl.setResourceOwner(newOwner);
      ownerChanged = true;
      
      
    }finally{
      if (ownerChanged){
        VFSMetadataFactory.saveMetadata(metadata);
        operationSuccessful = true;
        
      }else{
        VFSMetadataFactory.forceUnlock(metadata);
      }
      
      // The event fires on every outcome, with the caller as the new owner. oldOwner is still null
      // if the failure came before the ACL was read.
      eventSupport.fireVFSEvent(newOwner,
              VFSEventType.RESOURCE_OWNERSHIP_CHANGE_EVENT, resourceMapping, 
              oldOwner, newOwner, operationSuccessful);
    }
  }


  public boolean canCreateNewResource(VFSOperation createOp, 
                               VFSMapEntry resourceMapping) 
          throws IOException, VFSMetadataException{
    return canCreateNewResource(createOp, resourceMapping.getPhysical());
  }


  public boolean canCreateNewResource(VFSOperation createOp, 
                           String physicalResourcePath) 
                   throws IOException, VFSMetadataException{
    
    // Only the three create operations are meaningful here, because the check is made against the
    // parent directory.
    if (!createOp.equals(VFSOperation.CREATE_FILE)
        && !createOp.equals(VFSOperation.CREATE_DIR)
        && !createOp.equals(VFSOperation.CREATE_FILE_SOFT_LINK)){
      throw new VFSInternalError("Illegal operation for method: " + createOp);
    }
  
    
    // The root cannot be created this way, since it has no parent inside the VFS to hold the
    // create permission.
    if (physicalResourcePath.equals(vfsBaseMapping.getPhysical()))
      throw new VFSInternalError("Error. Resource to be create is the VFS root base");
        
    
    // A new resource creation requires the create permission on the parent dir
    String parentDir = PathUtils.dotdot(physicalResourcePath);
    // A missing parent directory means creation is denied rather than an error. Parent visibility
    // is not checked.
    if (PathUtils.exists(parentDir)){
       return checkPermissionsForOp(createOp, parentDir, false); 
    }
    return false;
  }

  
  /*
   * The boolean params for the createNewMetadata calls are:
   * inheritPermissions and inheritOwner 
   */
  
  
  /**
   * Creates a new metadata object for a resource being created for the first time.
   * 
   * @param resourceMapping the mapping entry for the resource to create metadata for
   * @return the new metadata object that may subsequently be saved to disk
   * 
   * @throws IOException on a file system error
   * @throws VFSException if metadata already exists for the resource
   */
  public VFSMetadata createNewResourceMetadata(VFSMapEntry resourceMapping) 
      throws IOException, VFSMetadataException, VFSException{

    // Ordinary resources inherit permissions, but the owner is the current principal.
    return createNewMetadata(resourceMapping.getPhysical(), true, false);
  }


  public VFSMetadata createParentUserSpaceDirMetadata(String parentUserSpaceDirPath) 
    throws IOException, VFSMetadataException, VFSException{
  
    // Only the parent user-space directory takes its owner from its container.
    return createNewMetadata(parentUserSpaceDirPath, true, true);
  }
  
  
  public VFSMetadata createPersonalUserSpaceDirMetadata(String personalUserSpaceDirPath) 
    throws IOException, VFSMetadataException, VFSException{

    return createNewMetadata(personalUserSpaceDirPath, true, false);
  }
  
  
  // Does not check that resource is a directory
  private VFSMetadata createNewMetadata(String physicalPath, boolean inheritPermissions, 
                                  boolean inheritOwner)  
      throws IOException, VFSMetadataException, VFSException{
    
    // Existing metadata is never overwritten. Creating metadata twice for a path throws.
    if (VFSMetadataFactory.exists(physicalPath))
      throw new VFSException("Resource already exists");
    
    
    // Create the new metadata
    VFSMetadata newMetadata = VFSMetadataFactory.newMetadata(physicalPath);
    ACL newResourceACL = SecurityUtils.getMetadataACL(newMetadata);
    
    // Set owner and permissions details
    VFSMetadata parentMetadata = getContainingParentMetadata(physicalPath,true);
    ACL parentACL = null;
    
    if (parentMetadata != null)
      parentACL = SecurityUtils.getMetadataACL(parentMetadata);

    // From inherited owner
    if (inheritOwner && parentACL != null){
      newResourceACL.setResourceOwner(parentACL.getResourceOwner());
    }else{
      newResourceACL.setResourceOwner(SecurityUtils.getThreadPrincipalName());
    }
    
    // From inherit permissions
    if (inheritPermissions && parentMetadata != null){
      SecurityUtils.inheritAllPermissionsFromContainer(parentMetadata, newMetadata);
    }else{
      newResourceACL.setInheritPermissions(false);
    }
    
    return newMetadata;
  }
  


  
  /**
   * Returns null for the VFS root. When releaseLock is false, the caller owns the parent's lock
   * and must save or force-unlock it.
   */
  private VFSMetadata getContainingParentMetadata(String childPhysicalPath, boolean releaseLock) 
     throws IOException, VFSMetadataException{
  
    // Check for loading parent of vfs root.
    if (childPhysicalPath.equals(vfsBaseMapping.getPhysical())){
      return null;
    }else{
      // Get containing parent dir of new resource
     String parentDir = PathUtils.dotdot(childPhysicalPath);
     return VFSMetadataFactory.loadMetadata(parentDir, releaseLock);
    }
  }
  
  
  
}
