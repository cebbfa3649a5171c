package org.cydatec.core.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.cydatec.core.utils.PathUtils;
import org.cydatec.core.vfs.auditor.VFSEventSupport;
import org.cydatec.core.vfs.auditor.VFSEventType;
import org.cydatec.core.vfs.metadata.VFSMetadataFactory;
import org.cydatec.core.vfs.metadata.handlers.VFSFreevaluesHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSRedirectHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSToolDirHandler;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.PermissionsObject;
import org.cydatec.core.vfs.security.SecurityUtils;

/**
 * Subclass of AbstractMappedObject that implements
 * methods for the more complex/lifecycle oriented
 * operations on a resource at a mapped path.
 * 
 * Operations on resources mapped by this object
 * may only proceed if the operation was requested
 * for this object. Attempting to execute an
 * operation that was not requested will
 * result in an OperationNotRequestedError.
 */
public class MappedObject extends AbstractMappedObject {
	/**
	 * Package-private, so mapped objects are created only inside this package, with the operation
	 * that later calls are checked against.
	 */
	MappedObject(VFSMapEntry mapping, VFSOperation operation, VFSEventSupport eventSupport) {
		super(mapping, operation, eventSupport);
	}

	/**
	 * This method opens up an InputStream for reading this
	 * file resource.  Closing the stream releases the
	 * metadata lock.
	 * 
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.OPEN_READ_STREAM *
	 * 
	 * @see java.io.FileInputStream
	 */
	public InputStream openForRead()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		// A limit of 0 skips the MD5 step, so this call leaves the stored MD5 value as it was.
		return calculateMD5AndOpenForRead(0);
	}

	/**
	 * Set only by calculateMD5AndOpenForRead; null until an MD5 has been calculated.
	 */
	private byte[] md5 = null;

	/**
	 * Requires OPEN_READ_STREAM; the value is null unless a read was opened with a positive limit
	 * that covered the file size.
	 */
	public byte[] getMD5Value() throws OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.OPEN_READ_STREAM);
		return md5;
	}

	/**
	 * This method opens up an InputStream for reading this
	 * file resource, calculating its MD5 value first if the
	 * file is no larger than md5MaxFileSize (and that limit
	 * is positive).  Closing the stream releases the
	 * metadata lock.
	 * 
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.OPEN_READ_STREAM *
	 * 
	 * @see java.io.FileInputStream
	 */
	public InputStream calculateMD5AndOpenForRead(long md5MaxFileSize)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.OPEN_READ_STREAM);

		// Becomes true only after both the stream is open and the metadata is unlocked; any
		// exception before that makes the event below report failure.
		boolean operationSuccessful = false;
		InputStream inputStream = null;
		try {
			loadMetadataAndCheckPermissions(false, true);

			File f = new File(getPhysicalPath());
			// The limit must be positive and the file length at most the limit. Example: with a
			// limit of 1024, a 1024-byte file is hashed and a 1025-byte file is not.
			if (md5MaxFileSize > 0 && f.length() <= md5MaxFileSize) {
				md5 = SecurityUtils.calculateMD5(f);
			}

			// The wrapper keeps a reference to this object so that its close can call
			// closeMetadataAfterRead.
			inputStream = new VFSInputStream(new FileInputStream(f), this);

			// Note that (leaving aside exceptions) FileInputStream's
			// constructor throws a FileNotFoundException which is
			// an IOException if the file does not exist *or* is a
			// directory.  Only if that has been ruled out do we
			// return and unlock metadata.

			unlockMetadata();

			operationSuccessful = true;
		} finally {
			// A failed open releases the lock that the load above took.
			if (!operationSuccessful) {
				unlockMetadata();
			}
			// Fires on failure too, with success false; any exception from the try block still
			// propagates after the event.
			getVFSEventSupport().fireVFSEvent(
				getPrincipalName(),
				VFSEventType.FILE_READ_EVENT,
				getVFSMapEntry(),
				operationSuccessful);
		}
		// Never null here, because reaching this line means the stream was created.
		return inputStream;
	}

	/**
	 * This method is only called by an associated VFSInputStream it
	 * should not be called by any other object in the VFS.  Instead
	 * call inputStream.close(), which will call this method to
	 * close the metadata lock after the backing FileInputStream has
	 * been closed.
	 * 
	 * Releases the metadata "lock" if it is held and clears the
	 * stored MD5 value.
	 * 
	 * @see org.cydatec.core.vfs.MappedObject#openForRead()
	 */
	void closeMetadataAfterRead() throws IOException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.OPEN_READ_STREAM);
		// Does nothing when the metadata is no longer locked.
		if (this.isMetadataLocked()) {
			Exception e = null;
			try {
				unlockMetadata();
			} catch (VFSException vfse) {
				e = vfse;
			} finally {
				// Cleared whether or not the unlock succeeded.
				this.md5 = null;
				if (e != null) {
					// A VFSException is rewrapped as an IOException so that it can surface through
					// the stream's close, with the original kept as the cause.
					IOException ioe = new IOException("Problem when releasing VFSMetadata: " + e.getMessage());
					// A new IOException built from a message alone has no cause, so the original
					// exception is always attached.
					if (ioe.getCause() == null) {
						ioe.initCause(e);
					}
					throw ioe;
				}
			}
		}
	}

	public OutputStream openForWrite()
		throws IOException, VFSException, AccessDeniedException, OperationNotRequestedError {
		// Writes from the start of the file, so an existing file is truncated.
		return openForWrite(false);
	}

	/**
	 * This method opens up an OutputStream for writing and 
	 * appending (if append is true) to this file resource.  
	 * The file is created if it does not exist yet.  Closing
	 * the stream saves the metadata.
	 * 
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.OPEN_WRITE_STREAM *
	 * CREATE_FILE * CREATE_SHADOW_FILE
	 * 
	 * @see java.io.FileOutputStream
	 */
	public OutputStream openForWrite(boolean append)
		throws IOException, VFSException, AccessDeniedException, OperationNotRequestedError {
		// Any one of the three requested operations permits this call; the operation actually used
		// is chosen below from whether the resource exists.
		verifyRequestedOperation(
			new VFSOperation[] {
				VFSOperation.OPEN_WRITE_STREAM,
				VFSOperation.CREATE_FILE,
				VFSOperation.CREATE_SHADOW_FILE });

		// open existing file, otherwise create it
		if (exists()) {
			// Narrows the stored operation to the one actually performed.
			setVFSOperation(VFSOperation.OPEN_WRITE_STREAM);
			// check permissions and load metadata
			loadMetadataAndCheckPermissions(false, true);
		} else {
			setVFSOperation(VFSOperation.CREATE_FILE);
			// setup metadata for new file
			createNewMetadata(getVFSOperation());
		}

		// FileOutputStream creates the file if it is missing. The wrapper's close calls
		// closeMetadataAfterWrite.
		try {
			return new VFSOutputStream(new FileOutputStream(getPhysicalPath(), append), this);
		} catch (IOException ioe) {
			// No stream is left to release the metadata, so it is unlocked here.
			unlockMetadata();
			throw ioe;
		}
	}

	/**
	 * This method is only called by an associated VFSOutputStream it
	 * should not be called by any other object in the VFS.  Instead
	 * call outputStream.close(), which will call this method to
	 * close the metadata lock after the backing FileOutputStream has
	 * been closed.
	 * 
	 * Saves the metadata if it is locked.  If saving fails for a
	 * newly created resource, the resource and its metadata file
	 * are deleted.
	 * 
	 * @see org.cydatec.core.vfs.MappedObject#openForWrite()
	 */
	void closeMetadataAfterWrite() throws IOException, OperationNotRequestedError {
		verifyRequestedOperation(
			new VFSOperation[] {
				VFSOperation.OPEN_WRITE_STREAM,
				VFSOperation.CREATE_FILE,
				VFSOperation.CREATE_SHADOW_FILE });
		boolean operationSuccessful = false;
		// Checked after the stream has been closed, so this tells whether the file is now on disk.
		boolean resourceWasCreated = exists();
		Exception e = null;
		try {
			// If the metadata is not locked, nothing is saved and success stays false.
			if (this.isMetadataLocked()) {
				saveMetadata();
				operationSuccessful = true;
			}
		} catch (IOException ioe) {
			e = ioe;
		} catch (VFSException vfse) {
			e = vfse;
		} finally {
			// New metadata means this stream created the file, so a creation event with no old
			// entry is fired. It counts as successful only if the save worked and the file is
			// present.
			if (this.isNewMetadata()) {
				getVFSEventSupport().fireVFSEvent(
					getPrincipalName(),
					VFSEventType.FILE_CREATED_EVENT,
					null,
					getVFSMapEntry(),
					operationSuccessful && resourceWasCreated);
			} else {
				getVFSEventSupport().fireVFSEvent(
					getPrincipalName(),
					VFSEventType.FILE_MODIFIED_EVENT,
					getVFSMapEntry(),
					operationSuccessful);
			}
			// Rollback applies only to a resource created by this stream. It removes the file and
			// its ".metadata" sibling so no half-created resource remains. The delete results are
			// ignored.
			if (e != null && this.isNewMetadata() && resourceWasCreated) {
				File f = new File(getPhysicalPath());
				System.gc();
				f.delete();
				f = new File(getPhysicalPath() + VFSMetadataFactory.META_EXTENSION);
				f.delete();
			}
			// Both IOException and VFSException surface as an IOException, but only after the
			// event has fired and any rollback has run.
			if (e != null) {
				IOException ioe = new IOException("Problem when releasing/saving VFSMetadata: " + e.getMessage());
				if (ioe.getCause() == null) {
					ioe.initCause(e);
				}
				throw ioe;
			}
		}
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires*: VFSOperation.DELETE_DIR *
	 * DELETE_FILE
	 */
	public boolean deleteResource()
		throws IOException, VFSException, AccessDeniedException, OperationNotRequestedError {
		verifyRequestedOperation(new VFSOperation[] { VFSOperation.DELETE_DIR, VFSOperation.DELETE_FILE });

		boolean operationSuccessful = false;
		// Captured before anything is deleted, because a deleted resource can no longer report
		// whether it was a directory.
		boolean resourceIsDirectory = isDirectory();
		try {
			loadMetadataAndCheckPermissions(false, true);

			// A non-empty directory is left in place and reported as a failure, not thrown as an
			// exception.
			if (resourceIsDirectory && !isDirectoryEmpty(getPhysicalPath())) {
				unlockMetadata();
				operationSuccessful = false;
			} else {
				// Both files should be deleted, but if one cannot
				// be then avoid deleting the other
				System.gc();
				// Metadata is deleted first; the resource is deleted only if that succeeded.
				boolean metadataDeleted = getMetadata().delete();
				if (StandardVFS.DEBUG && !metadataDeleted) {
					System.err.println("Could not delete metadata for " + getPhysicalPath());
				}
				boolean resourceDeleted = false;
				if (metadataDeleted) {
					File resourceFile = new File(getPhysicalPath());
					resourceDeleted = resourceFile.delete();
					if (StandardVFS.DEBUG && !resourceDeleted) {
						System.err.println("Could not delete resource for " + getPhysicalPath());
					}
				}
				// Here the metadata is gone but the resource remains. Saving writes the metadata
				// back so the resource is not left without it.
				if (!resourceDeleted && metadataDeleted) {
					saveMetadata();
					operationSuccessful = false;
				} else {
					// Reached when both deletions succeeded, or when the metadata could not be
					// deleted and the resource was never touched.
					unlockMetadata();
					operationSuccessful = resourceDeleted && metadataDeleted;
				}
			}
		} finally {
			VFSEventType eventType =
				(resourceIsDirectory ? VFSEventType.DIRECTORY_DELETED_EVENT : VFSEventType.FILE_DELETED_EVENT);
			// On success the entry no longer exists, so the new entry is null; on failure the old
			// and new entries are the same.
			VFSMapEntry newMapEntry = (operationSuccessful ? null : getVFSMapEntry());
			getVFSEventSupport().fireVFSEvent(getPrincipalName(), eventType, getVFSMapEntry(), newMapEntry, operationSuccessful);
		}

		return operationSuccessful;
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.CREATE_DIR *
	 * 
	 */
	public boolean createDirectory()
		throws IOException, VFSException, AccessDeniedException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.CREATE_DIR);

		boolean operationSuccessful = false;
		// An existing resource is not an error: nothing is created, false is returned, and the
		// event reports the entry unchanged.
		boolean alreadyExists = exists();
		try {
			if (!alreadyExists) {
				createNewMetadata(getVFSOperation());

				// Create the file for the directory itself
				File directoryFile = new File(getPhysicalPath());
				// mkdir creates only the last path level. If it fails, the new metadata is
				// unlocked without being saved.
				boolean isDirCreated = directoryFile.mkdir();
				if (isDirCreated) {
					saveMetadata();
					operationSuccessful = true;
				} else {
					unlockMetadata();
					operationSuccessful = false;
				}
			}
		} finally {
			VFSMapEntry oldMapEntry = (alreadyExists ? getVFSMapEntry() : null);
			VFSMapEntry newMapEntry = ((alreadyExists || operationSuccessful) ? getVFSMapEntry() : null);
			getVFSEventSupport().fireVFSEvent(
				getPrincipalName(),
				VFSEventType.DIRECTORY_CREATED_EVENT,
				oldMapEntry,
				newMapEntry,
				operationSuccessful);
		}
		return operationSuccessful;
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.GET_REDIRECT *
	 */
	public String getRedirect()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.GET_REDIRECT);

		loadMetadataAndCheckPermissions(true, true);
		// Redirects and soft links are both stored in the same "redirect" handler.
		VFSRedirectHandler redirectHandler = (VFSRedirectHandler) getMetadata().getHandler("redirect");
		return redirectHandler.getVirtualURL();
	}

	public void setRedirect(String toVirtualPath, boolean isToolDir)
		throws IOException, AccessDeniedException, VFSRedirectException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.SET_REDIRECT);

		boolean operationSuccessful = false;
		String oldRedirectValue = null;
		try {
			loadMetadataAndCheckPermissions(false, true);
			VFSRedirectHandler redirectHandler = (VFSRedirectHandler) getMetadata().getHandler("redirect");
			oldRedirectValue = redirectHandler.getVirtualURL();

			VFSToolDirHandler toolDirHandler = (VFSToolDirHandler) getMetadata().getHandler("tooldir");

			// Make sure the redirect is to a virtual dir since this 
			// is the implement that also deals with tool dir
			if (!toVirtualPath.endsWith("/")) {
				toVirtualPath += '/';
			}

			// A null mapping aborts before any metadata is changed, leaving the old redirect in
			// place.
			VFSMapEntry toMapping = getVFSMapper().mapForOperation(toVirtualPath, VFSOperation.EXISTS);
			if (toMapping == null) {
				throw new VFSRedirectException("Target redirect is either not a directory or does not exist.");
			}
			// The resolved virtual path, not the caller's string, is what gets stored and
			// reported.
			toVirtualPath = toMapping.getVirtualResolved();

			redirectHandler.setVirtualURL(toVirtualPath);
			toolDirHandler.setToolDir(isToolDir);
			saveMetadata();
			operationSuccessful = true;
		} finally {
			// Unlocks on every path, including after a failed lookup or save.
			unlockMetadata();
			VFSEventType eventType =
				(oldRedirectValue == null
					? VFSEventType.DIR_REDIRECT_ADDED_EVENT
					: VFSEventType.DIR_REDIRECT_MODIFIED_EVENT);
			String newRedirectValue = (operationSuccessful ? toVirtualPath : oldRedirectValue);
			getVFSEventSupport().fireVFSEvent(
				getPrincipalName(),
				eventType,
				getVFSMapEntry(),
				oldRedirectValue,
				newRedirectValue,
				operationSuccessful);
		}

		// change in redirects will cause a change in VFS output
		// so clear mapper cache
		getVFSMapper().clearCache();

	}

	public String removeRedirect()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.REMOVE_REDIRECT);

		boolean operationSuccessful = false;
		String oldRedirectValue = null;
		try {
			loadMetadataAndCheckPermissions(false, true);
			VFSRedirectHandler redirectHandler = (VFSRedirectHandler) getMetadata().getHandler("redirect");
			oldRedirectValue = redirectHandler.getVirtualURL();

			VFSToolDirHandler toolDirHandler = (VFSToolDirHandler) getMetadata().getHandler("tooldir");

			// Removing the redirect also clears the tool-dir flag that was set with it.
			redirectHandler.setVirtualURL(null);
			toolDirHandler.setToolDir(false);
			saveMetadata();
			operationSuccessful = true;
		} finally {
			String newRedirectValue = (operationSuccessful ? null : oldRedirectValue);
			getVFSEventSupport().fireVFSEvent(
				getPrincipalName(),
				VFSEventType.DIR_REDIRECT_REMOVED_EVENT,
				getVFSMapEntry(),
				oldRedirectValue,
				newRedirectValue,
				operationSuccessful);
		}

		// change in redirects will cause a change in VFS output
		// so clear mapper cache
		getVFSMapper().clearCache();
		// Returns the value read before it was removed.
		return oldRedirectValue;
	}

	public String getSoftLink()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.GET_FILE_SOFT_LINK);

		loadMetadataAndCheckPermissions(true, true);
		VFSRedirectHandler redirectHandler = (VFSRedirectHandler) getMetadata().getHandler("redirect");
		return redirectHandler.getVirtualURL();
	}

	public void setSoftLink(String toVirtualPath)
		throws IOException, AccessDeniedException, VFSRedirectException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(
			new VFSOperation[] { VFSOperation.SET_FILE_SOFT_LINK, VFSOperation.CREATE_FILE_SOFT_LINK });

		boolean operationSuccessful = false;
		String oldSoftLinkValue = null;
		try {
			// Whether metadata exists decides between modifying an existing link and creating a
			// new one.
			if (VFSMetadataFactory.exists(getPhysicalPath())) {
				setVFSOperation(VFSOperation.SET_FILE_SOFT_LINK);
				loadMetadataAndCheckPermissions(false, true);
			} else {
				setVFSOperation(VFSOperation.CREATE_FILE_SOFT_LINK);
				createNewMetadata(getVFSOperation());
			}

			// A link may stand only where no physical file or directory exists.
			if (PathUtils.exists(getPhysicalPath())) {
				unlockMetadata();
				throw new VFSRedirectException("Soft links may not be set up against resources that exist.");
			}

			// The target is tried first as a soft link and then as an existing resource, so a link
			// may resolve to another link.
			VFSMapEntry toMapping = getVFSMapper().mapForOperation(toVirtualPath, VFSOperation.GET_FILE_SOFT_LINK);
			if (toMapping == null) {
				toMapping = getVFSMapper().mapForOperation(toVirtualPath, VFSOperation.EXISTS);
				if (toMapping == null) {
					throw new VFSRedirectException("Target file for link does not appear to exist.");
				}
			}
			if (toMapping.isDirectory()) {
				throw new VFSRedirectException("Cannot link soft-links to directories.");
			}

			toVirtualPath = toMapping.getVirtualResolved();
			VFSRedirectHandler redirectHandler = (VFSRedirectHandler) getMetadata().getHandler("redirect");
			oldSoftLinkValue = redirectHandler.getVirtualURL();
			redirectHandler.setVirtualURL(toVirtualPath);
			saveMetadata();
			operationSuccessful = true;
		} finally {
			unlockMetadata();
			// The operation was narrowed above, so it shows whether this call created the link.
			VFSEventType eventType =
				(getVFSOperation().equals(VFSOperation.CREATE_FILE_SOFT_LINK)
					? VFSEventType.FILE_SOFT_LINK_CREATED_EVENT
					: VFSEventType.FILE_SOFT_LINK_MODIFIED_EVENT);
			String newSoftLinkValue = (operationSuccessful ? toVirtualPath : oldSoftLinkValue);
			getVFSEventSupport().fireVFSEvent(
				getPrincipalName(),
				eventType,
				getVFSMapEntry(),
				oldSoftLinkValue,
				newSoftLinkValue,
				operationSuccessful);
		}

		// change in soft links will cause a change in VFS output
		// so clear mapper cache
		getVFSMapper().clearCache();
	}

	/**
	 * Attempts to delete the "soft link" file.
	 */
	public boolean deleteSoftLink()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.DELETE_FILE_SOFT_LINK);

		boolean operationSuccessful = false;
		String oldSoftLinkValue = null;
		try {
			// Without metadata there is no link: nothing is deleted, false is returned, and an
			// event is still fired.
			if (VFSMetadataFactory.exists(getPhysicalPath())) {
				loadMetadataAndCheckPermissions(false, true);

				if (PathUtils.exists(getPhysicalPath())) {
					unlockMetadata();
					throw new VFSException("Resource for mapped path exists.  Cannot delete soft link.");
				}

				VFSRedirectHandler redirectHandler = (VFSRedirectHandler) getMetadata().getHandler("redirect");
				oldSoftLinkValue = redirectHandler.getVirtualURL();

				// Don't try to delete actual file, since a mapped link
				// should not point to an existing file.  Just delete the
				// metadata that saves the file as a link

				System.gc();
				// Only the metadata file is deleted, and its result becomes the return value.
				operationSuccessful = getMetadata().delete();
				unlockMetadata();
			}
		} finally {
			String newSoftLinkValue = (operationSuccessful ? null : oldSoftLinkValue);
			getVFSEventSupport().fireVFSEvent(
				getPrincipalName(),
				VFSEventType.FILE_SOFT_LINK_DELETED_EVENT,
				getVFSMapEntry(),
				oldSoftLinkValue,
				newSoftLinkValue,
				operationSuccessful);
		}

		// change in soft links will cause a change in VFS output
		// so clear mapper cache
		if (operationSuccessful)
			getVFSMapper().clearCache();
		// Unlike setSoftLink, this clears the mapper cache only when the metadata was actually
		// deleted.
		return operationSuccessful;
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.GET_PERMISSIONS *
	 */
	public PermissionsObject getPermissions()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.GET_PERMISSIONS);
		return getSecurityManager().getPermissions(getVFSMapEntry());
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.SET_PERMISSIONS *
	 */
	public void setPermissions(PermissionsObject permissions)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.SET_PERMISSIONS);
		getSecurityManager().setPermissions(permissions, getVFSMapEntry(), getVFSEventSupport());
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.TAKE_OWNERSHIP *
	 */
	public void takeOwnershipOfResource()
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.TAKE_OWNERSHIP);
		getSecurityManager().takeOwnershipOfResource(getVFSMapEntry(), getVFSEventSupport());
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.MOVE *
	 */
	public void moveResource(String destVirtualPath)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.MOVE);
		getResourceCopier().copyResource(getVFSMapEntry(), destVirtualPath, true, getVFSEventSupport());
	}

	/**
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.COPY *
	 */
	public void copyResource(String destVirtualPath)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.COPY);
		getResourceCopier().copyResource(getVFSMapEntry(), destVirtualPath, false, getVFSEventSupport());
	}

	/**
	 * Delegates mapping to VFSMapper.
	 * 
	 * It is important to double check the ACLs for this
	 * operation as @Requires: VFSOperation.LIST_DIR *
	 */
	public VFSDirEntry[] listDir(VFSOperation listForOp)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		// Long.MAX_VALUE as the limit excludes no file on grounds of size.
		return listDir(listForOp, Long.MAX_VALUE);
	}

	public VFSDirEntry[] listDir(VFSOperation listForOp, long md5MaxFileSize)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.LIST_DIR);
		return getDirectoryListing(listForOp, md5MaxFileSize, true);
	}

	/**
	 * Note that listDirWithoutRedirects will only fetch the VFSDirEntrys that
	 * will not use extra mapping if resolving a redirect is required. As such,
	 * it is more efficient than NOT making this call.
	 * 
	 * It is important to double check the ACLs for this operation as
	 * @Requires: VFSOperation.LIST_DIR_WITHOUT_REDIRECTS *
	 */
	public VFSDirEntry[] listDirWithoutRedirects(VFSOperation listForOp)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		return listDirWithoutRedirects(listForOp, Long.MAX_VALUE);
	}

	/**
	 * Note that listDirWithoutRedirects will only fetch the VFSDirEntrys that
	 * will not use extra mapping if resolving a redirect is required. As such,
	 * it is more efficient than NOT making this call.
	 * 
	 * It is important to double check the ACLs for this operation as
	 * @Requires: VFSOperation.LIST_DIR_WITHOUT_REDIRECTS *
	 */
	public VFSDirEntry[] listDirWithoutRedirects(VFSOperation listForOp, long md5MaxFileSize)
		throws IOException, AccessDeniedException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.LIST_DIR_WITHOUT_REDIRECTS);
		return getDirectoryListing(listForOp, md5MaxFileSize, false);
	}

	private VFSDirEntry[] getDirectoryListing(VFSOperation listForOp, long md5MaxFileSize, boolean followRedirects)
		throws IOException, AccessDeniedException, VFSException {
		loadMetadataAndCheckPermissions(true, true);
		Set dirEntrySet = getVFSMapper().listDirForOperation(getVFSMapEntry(), listForOp, md5MaxFileSize, followRedirects);
		// The array order follows the iteration order of the mapper's set.
		return (VFSDirEntry[]) dirEntrySet.toArray(new VFSDirEntry[dirEntrySet.size()]);
	}

	public String putMetadataFreevalue(String key, String value)
		throws AccessDeniedException, IOException, VFSException, OperationNotRequestedError {
		verifyRequestedOperation(VFSOperation.PUT_FREEVALUE);
		loadMetadataAndCheckPermissions(false, true);
		VFSFreevaluesHandler freevalues = (VFSFreevaluesHandler) getMetadata().getHandler("freevalues");
		// The change is saved immediately; the handler's return value is passed back to the
		// caller.
		String result = freevalues.put(key, value);
		saveMetadata();
		return result;
	}

	public String removeMetadataFreevalue(String key)
		throws AccessDeniedException, IOException, VFSException, OperationNotRequestedError {
		// Removal is checked against PUT_FREEVALUE too; there is no separate remove operation.
		verifyRequestedOperation(VFSOperation.PUT_FREEVALUE);
		loadMetadataAndCheckPermissions(false, true);
		VFSFreevaluesHandler freevalues = (VFSFreevaluesHandler) getMetadata().getHandler("freevalues");
		String result = freevalues.remove(key);
		saveMetadata();
		return result;
	}

}
