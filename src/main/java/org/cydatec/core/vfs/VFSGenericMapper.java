package org.cydatec.core.vfs;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.cydatec.core.utils.PathUtils;
import org.cydatec.core.vfs.metadata.VFSMetadata;
import org.cydatec.core.vfs.metadata.VFSMetadataException;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.metadata.handlers.VFSRedirectHandler;
import org.cydatec.core.vfs.security.VFSSecurityManager;

/**
 * Responible for the base virtual to physical
 * mapping. The mapping is either:
 *      VFSMapEntry (mappings[i]): virtualPath - /humanities/computing/about-us/staff
 *                                 physicalParent - userspace/core/someuser/data/sitemaps/main/20/item/3
 *      It may simple represent storage on the local disk or some other
 *      archive format, i.e. jar/zip, or perhaps on a network server.
 *
 *      note: The path from the VFSRoot throught the CommonSpaceRoot to the
 *            UserSpace Root can not be masked - i.e. there are no redirects
 *            in this section of the overall tree.
 */
class VFSGenericMapper implements MapperConstants {

    /**
     * Entry whose virtual path is the prefix of every VFS-specific path; traceThroughCommonSpace
     * stops climbing when it reaches that path.
     */
    private VFSMapEntry baseRootMapping = null;
    /**
     * Empty until the constructor replaces it with the configured base mappings.
     */
    private VFSMapEntry[] mappings = new VFSMapEntry[0];
    private VFSSecurityManager securityManager;

    public VFSGenericMapper(final VFSConfigSetup mappingSetup,
                            final VFSSecurityManager securityManager) {
        this.mappings = mappingSetup.getVFSBaseMappings();
        this.baseRootMapping = mappingSetup.getVFSBaseRoot();
        this.securityManager = securityManager;
    }

    VFSMapEntry getVFSBaseRootMapping() {
        return this.baseRootMapping;
    }

    String getVFSVirtualBaseRoot() {
        return this.baseRootMapping.getVirtual();
    }



    /**
     * Obtain physical mapping for supplied virtual path by checking the
     * mapping table against VFS base path mapping only, i.e. nothing related
     * to the contents of a defined user/common space.
     * @param virtualPath mapped to a physical path
     * @return the physical path for the virtual path
     */
    String remapVirtualPathBase(final String virtualPath) {
        // Abort if a custom non-VFS specific mapping has been used
        if (!virtualPath.startsWith(getVFSVirtualBaseRoot())) {
            return virtualPath;
        }

        String remappedPath = virtualPath;
        // Checked in array order and the first matching prefix wins, so a more specific virtual
        // path must come before any shorter prefix of it. The match is a plain string prefix, not
        // a whole-path-element match.
        for (int i = 0 ; i < mappings.length ; i++) {
            if (virtualPath.startsWith(mappings[i].getVirtual())) {
                // Swaps the matched virtual prefix for the physical one and keeps the rest, e.g.
                // mapping /v/a to /p/a turns /v/a/x/y into /p/a/x/y. With no match the path is
                // returned as given.
                remappedPath = mappings[i].getPhysical()
                        + virtualPath.substring(mappings[i].getVirtual().length());
                break;
            }
        }
        return remappedPath;
    }

    /**
     * Checks whether a virtual path exists by mapping the virtual path to
     * the physical representation and seeing if it exists on the system.
     *
     * To minimise unnecessary work and reduce risk of security break, it is
     * advised that the virtual path is checked for existence before any
     * other operations on it - such as honouring redirect etc.
     * @param virtualPath to check
     * @return true if exists
     */
    boolean virtualPathExists(final String virtualPath) {
        // A true result only means the physical path exists. Permissions and redirects are not
        // considered.
        String remappedPath = mapVirtualToPhysical(virtualPath);
        return PathUtils.exists(remappedPath);
    }


    /**
     * The user-space root must be spliced in, or the common-space flag stripped, before the base
     * remap. The remap matches on the resulting prefix.
     */
    String mapVirtualToPhysical(String virtualPath) {
        if (VFSUtils.isUserSpaceSpecific(virtualPath)) {
            virtualPath = VFSUtils.spliceUserSpaceInToPath(virtualPath);
        } else if (VFSUtils.isCommonSpaceSpecific(virtualPath)) {
            virtualPath = VFSUtils.stripOutCommonSpaceFlag(virtualPath);
        }
        return remapVirtualPathBase(virtualPath);
    }


    /**
     * Maps a virtual path for an operation: user-space paths through
     * lookupUserSpace, all others through lookupCommonSpace with permissions
     * checked.
     * @param operation to map for
     * @param virtualPath to map
     * @return the mapping or null
     */
    VFSMapEntry lookup(final VFSOperation operation, final String virtualPath)
            throws IOException, VFSMetadataException, VFSBrokenRedirectException {
        if (VFSUtils.isUserSpaceSpecific(virtualPath)) {
            return lookupUserSpace(operation, virtualPath);
        }
        return lookupCommonSpace(operation, virtualPath, true);
    }


    /**
     * Security Checks.
     * Checks for access permissions to the resource for the operation using
     * the supplied security delegate. For operations other than creation,
     * the delegate also checks that the parent directory can be seen.
     *
     * @param operation to check
     * @param mappedPath to check permissions against
     * @return boolean indicating whether access permitted
     * @throws IOException
     * @throws VFSMetadataException
     */
    private boolean hasSuitablePermissions(final VFSOperation operation,
                                           final String mappedPath)
            throws IOException, VFSMetadataException {

        // Creation operations pass false, so the delegate is not asked to check that the parent
        // directory is visible.
        boolean checkCanSeeParentDir = !isCreateOperation(operation);
        return securityManager.checkPermissionsForOp(operation, mappedPath,
                                               checkCanSeeParentDir);
    }




    private boolean isCreateOperation(final VFSOperation operation) {
        return (operation.equals(VFSOperation.CREATE_DIR) ||
                operation.equals(VFSOperation.CREATE_FILE) ||
                operation.equals(VFSOperation.CREATE_FILE_SOFT_LINK));
    }


    /**
     * Returns the physical physical mapping for the virtual userpath using
     * the UserSpaceRootPath storred in the VFSConfig.
     * Deals with all UserSpace Specific Operations.
     * Returns null if the userpath and storage space do not exist together
     * on the system.
     *
     * Access checks are performed in that the security delegate is given
     * control to reject UserSpace access based on any criteria - while the
     * userSpace may be 'allowed' from the Default Security Manager, it is
     * possible to deny access at mapping level.
     *
     * Paths mapped to:
     *                  /<userTreeRoot>/<userpath>
     *                  /vfsRoot/<userTreeRoot>/<userpath>
     *                  /vfsRoot/<user>
     * @param operation to do on resource
     * @param virtualSourcePath to map
     * @return the physical path for the user path or null if DNE
     * @throws IOException
     * @throws VFSMetadataException
     */
    VFSMapEntry lookupUserSpace(final VFSOperation operation,
                                       final String virtualSourcePath)
            throws IOException, VFSMetadataException {

        // The spliced path is used for the physical lookup. The returned entry also keeps the path
        // as requested and a masked form of it.
        String splicedPath = VFSUtils.spliceUserSpaceInToPath(virtualSourcePath);
        if (StandardVFS.DEBUG) {
            StandardVFS.log("Looking inside userpath: "+ splicedPath);
        }

        String physicalPath = remapVirtualPathBase(splicedPath);
        String virtualResolvedPath =
                VFSUtils.maskUserSpaceRoot(splicedPath);

        //first check resource exists
        if (PathUtils.exists(physicalPath)) {
            // if we need to access user space perform final security checks
            if (hasSuitablePermissions(operation, physicalPath)) {
                return new VFSMapEntry(virtualSourcePath,
                                       virtualResolvedPath,
                                       physicalPath);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }




    /**
     * Returns whether a suitable commonspace mapping can be applied to the
     * given resource.
     * @param op
     * @param mappedPath
     * @param hasSoftLinkRedirect
     * @param checkPermissions
     * @return boolean indicating whether a suitable common space mapping exists
     * @throws IOException
     * @throws VFSMetadataException
     */
    private boolean suitableCommonSpaceMappingExists(final VFSOperation op,
                                                     final String mappedPath,
                                                     final boolean hasSoftLinkRedirect,
                                                     final boolean checkPermissions)
                              throws IOException, VFSMetadataException {

        // metadata without a resource is only valid for a soft link
        boolean mappingExists = PathUtils.exists(mappedPath);
        // Metadata with no resource is only allowed for a soft link. Any other case is treated as
        // corrupt state and raises an Error rather than a checked exception.
        if (!mappingExists && VFSMetadataFactory.exists(mappedPath)) {
            if (!hasSoftLinkRedirect) {
                throw new VFSInternalError("Metadata exists without resource " +
                        "and is not a soft link");
            }
            // if the operation is one that lies above softLinks then return
            // true
            if (operationIgnoresSoftLink(op)) {
                if (checkPermissions) {
                    return  hasSuitablePermissions(op, mappedPath);
                }
                else {
                    return true;
                }
            }

            return false;
        } else if (hasSoftLinkRedirect) {
            // The resource exists but carries a soft link, so it is never the final mapping. The
            // caller follows the redirect.
            return false;
        }
        else {
            // A plain resource counts only if it has metadata as well as a physical resource.
            // Permissions are checked only when requested and the resource exists.
            if (mappedPath != null && VFSMetadataFactory.exists(mappedPath)) {
                if (mappingExists && checkPermissions) {
                    return hasSuitablePermissions(op, mappedPath);
                }
                return mappingExists;
            } else {
                return false;
            }
        }
    }

    /**
     * Operations that act on the soft link's own metadata rather than its target. For these the
     * link target is also not checked for existence, so broken links can still be handled.
     */
    private boolean operationIgnoresSoftLink(final VFSOperation op) {
        return (op.equals(VFSOperation.GET_FILE_SOFT_LINK) ||
                op.equals(VFSOperation.SET_FILE_SOFT_LINK) ||
                op.equals(VFSOperation.CREATE_FILE_SOFT_LINK) ||
                op.equals(VFSOperation.DELETE_FILE_SOFT_LINK) ||
                op.equals(VFSOperation.GET_PERMISSIONS) ||
                op.equals(VFSOperation.SET_PERMISSIONS) ||
                op.equals(VFSOperation.COPY) ||
                op.equals(VFSOperation.MOVE) ||
                op.equals(VFSOperation.TAKE_OWNERSHIP));
    }





    /**
     * Returns the physical mapping for the presume commonspace virtualpath
     * Returns null if physical path does not exist.
     *
     * @param operation that intends to be executed
     * @param virtualPath to map
     * @param checkPermissions - if true will check operation against security
     *        manager
     * @return the mapping for the virtual path or null if none was found
     * @throws IOException
     * @throws VFSMetadataException
     * @throws VFSBrokenRedirectException
     */
    VFSMapEntry lookupCommonSpace(final VFSOperation operation,
                                  final String virtualPath,
                                  final boolean checkPermissions)
            throws IOException, VFSMetadataException, VFSBrokenRedirectException {

        // The whole stripped path starts as the prefix, with an empty suffix and no history. The
        // trace then shortens or redirects the prefix.
        String strippedPath = VFSUtils.stripOutCommonSpaceFlag(virtualPath);
        if (StandardVFS.DEBUG) {
            StandardVFS.log("Looking inside commonspace: "+ strippedPath);
        }

        return traceThroughCommonSpace(null, null, operation,
                                       virtualPath, strippedPath, "",
                                       checkPermissions);
    }

    /**
     * Follows through the virtual path from the top of commonspace returning
     * a valid mapped entry if one exists. Returns null if any part along the path
     * did not exist or did not match access criteria.
     */
    private VFSMapEntry traceThroughCommonSpace(Set redirectHistory,
                                               Set checkedPathsHistory,
                                               VFSOperation operation,
                                               String originalVirtualPath,
                                               String virtualPathPrefix,
                                               String virtualPathSuffix,
                                               boolean checkPermissions)
                            throws IOException, VFSMetadataException,
                                   VFSBrokenRedirectException {

        if (StandardVFS.DEBUG) {
            StandardVFS.log("Checking: [" + virtualPathPrefix +"] [" + virtualPathSuffix +"]" +
                "for Op: "+operation);
        }

        String mappedPathPrefix = remapVirtualPathBase(virtualPathPrefix);
        String reconstitutedMappedPath = mappedPathPrefix + virtualPathSuffix;

        String redirect = null;
        File mappedFile = new File(reconstitutedMappedPath);
        // A soft link is only looked for on non-directories. A path that does not exist also
        // counts as a non-directory here.
        if (!mappedFile.isDirectory()) {
            // if this is not a direcory let's see if we are ignoring softlinks
            // - with a few exceptions you want the link returned and checked
            boolean validateRedirectExists = !operationIgnoresSoftLink(operation);
            redirect = getSoftLink(reconstitutedMappedPath, validateRedirectExists);
        }
        boolean hasSoftLinkRedirect = (redirect != null);

        // don't check any we have already checked
        if (checkedPathsHistory == null ||
            !checkedPathsHistory.contains(reconstitutedMappedPath)) {

            if (suitableCommonSpaceMappingExists(operation, reconstitutedMappedPath, hasSoftLinkRedirect, checkPermissions)) {
                String virtualDestination = virtualPathPrefix + virtualPathSuffix;
                VFSMapEntry mappedEntry = new VFSMapEntry(
                                                originalVirtualPath,
                                                virtualDestination,
                                                reconstitutedMappedPath);
                mappedEntry.setIsSoftLinkFlag(hasSoftLinkRedirect);
                return mappedEntry;
            }

            // not a suitable mapping but could be correct if followed... and
            // we have not already checked this one
            if (checkedPathsHistory == null) {
                checkedPathsHistory = new HashSet();
            }
            checkedPathsHistory.add(reconstitutedMappedPath);
        }

        // did not match criteria - try redirect
        // check for softlink first (virtual suffix must be added for 2nd call)
        // then check for dir redirect
        boolean isDirRedirect = false;
        // A directory redirect is looked up on the prefix alone. Its lookup always validates the
        // target, so a broken one throws VFSBrokenRedirectException.
        if (redirect == null) {
            redirect = getDirRedirect(mappedPathPrefix);
            isDirRedirect = true;
        }

        if (redirect != null) {

            // lets make sure we are not already traced arround this path
            // If so, then no use continuing..
            if (redirectHistory != null && redirectHistory.contains(redirect)) {
                if (StandardVFS.DEBUG) {
                    StandardVFS.log("Redirect history: " + redirectHistory);
                }
                if (StandardVFS.DEBUG) {
                    StandardVFS.log("Can not proceed further, already traced redirect: " + redirect);
                }
                return null;
            }

            if (StandardVFS.DEBUG) {
                StandardVFS.log("Following redirect: " + redirect);
            }

            if (redirectHistory == null) {
                redirectHistory = new HashSet();
            }
            // History stores the bare redirect target, before any suffix is appended, so cycles
            // are detected whatever suffix is carried.
            redirectHistory.add(redirect);

            if (isDirRedirect) {
                // A soft link was read from the full reconstituted path and needs no suffix. A
                // directory redirect was read from the prefix, so the unresolved suffix is
                // reattached.
                redirect += virtualPathSuffix;
            }

            return traceThroughCommonSpace(redirectHistory,
                                           checkedPathsHistory,
                                           operation,
                                           originalVirtualPath,
                                           redirect, "",
                                           checkPermissions);
        }

        // all redirects, and normal path, fail, move up and pass down...
        else {
            // cannonical common space root
            if (virtualPathPrefix.equals(getVFSVirtualBaseRoot())) {
                return null;
            }
            else {
                String parentPathPrefix = PathUtils.dotdot(virtualPathPrefix);
                String parentPathSuffix = PathUtils.lastPathElement(virtualPathPrefix) + virtualPathSuffix;

                return traceThroughCommonSpace(redirectHistory,
                                               checkedPathsHistory,
                                               operation,
                                               originalVirtualPath,
                                               parentPathPrefix,
                                               parentPathSuffix,
                                               checkPermissions);
            }
        }
    }


    /**
     * Searches for a file SoftLink redirect at the supplied mapped path,
     * and returns (in normalised form) the Virtual path to
     * which it points. Found through metadata attributes redirect
     * element value.
     * @param mappedFilePath to find softlink for
     * @param validateRedirectExists whether to check the redirect target exists
     * @return normalised form of the virtualpath to which the softlink points,
     *         or null if no softlink found.
     */
    String getSoftLink(final String mappedFilePath, boolean validateRedirectExists)
                        throws VFSBrokenRedirectException,
                               IOException,
                               VFSMetadataException {

        // Normalised here with flag false, whereas getDirRedirect passes true.
        String redirect = getRedirect(mappedFilePath, validateRedirectExists);
        if (redirect != null) {
            return PathUtils.normalisePath(redirect, false);
        } else {
            return null;
        }
    }


    /**
     * Searches for a directory redirect at the supplied mapped path,
     * and returns the Virtual path (in normalised form)
     * of the directory to which it is mapped.
     * Found through metadata attributes redirect element value.
     * @param mappedDirPath to find redirect for
     * @return normalised form of the virtualpath to dir to which this redirects
     *         or null if no redirect found.
     */
    String getDirRedirect(final String mappedDirPath) throws VFSBrokenRedirectException,
                                                       IOException,
                                                       VFSMetadataException {
        String redirect = getRedirect(mappedDirPath, true);
        if (redirect != null) {
            return PathUtils.normalisePath(redirect, true);
        } else {
            return null;
        }
    }

    /**
     * Find the redirect if available or null if not.
     * @param mappedPath (of metadata object) to lookup
     * @param validateRedirectExists whether to check the redirect target exists
     * @return the redirect path or null
     * @throws VFSBrokenRedirectException
     * @throws IOException
     * @throws VFSMetadataException
     */
    private String getRedirect(final String mappedPath,
                               boolean validateRedirectExists)
            throws VFSBrokenRedirectException, IOException,
                   VFSMetadataException {

        String redirectPath = null;

        // A path without metadata has no redirect, so this returns null without loading anything.
        if (VFSMetadataFactory.exists(mappedPath)) {

            VFSMetadata metadata =
                VFSMetadataFactory.loadMetadata(mappedPath, true);
            VFSRedirectHandler redirectObj =
                (VFSRedirectHandler) metadata.getHandler("redirect");
            if (redirectObj != null) {
                if (redirectObj.getVirtualURL() != null) {
                    redirectPath = redirectObj.getVirtualURL();
                    // A redirect target is judged to exist by its .metadata file, not by the
                    // resource itself.
                    String redirectMetadataPath  = redirectPath+VFSMetadataFactory.META_EXTENSION;
                    // Broken targets throw only when validation is requested. Otherwise the
                    // unvalidated target is returned.
                    if (validateRedirectExists &&
                        !virtualPathExists(redirectMetadataPath)) {
                        throw new VFSBrokenRedirectException(
                                "Redirect '"+ redirectPath +
                                "' is broken on resource '" + mappedPath + "'");
                    }
                }
            }
        }
        return redirectPath;
    }


}
