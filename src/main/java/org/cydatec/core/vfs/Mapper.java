package org.cydatec.core.vfs;

import java.io.IOException;

import org.cydatec.core.vfs.security.AccessDeniedException;

/**
 * Interface for VFS mappers.  All mappers implement this interface.
 */
interface Mapper {
	/**
	 * Returns an object whose operations are restricted to mapForOp.
	 */
	MappedObject map(String virtualPath, VFSOperation mapForOp) throws IOException, VFSException, AccessDeniedException;
}
