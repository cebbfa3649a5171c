package org.cydatec.core.vfs;

/**
 * Thrown when attempting to execute an operation
 * on a MappedObject which was not requested in
 * its VFSOperation set.
 */
public class OperationNotRequestedError extends Error {
	/**
	 * This is an Error, so callers need not declare or catch it.
	 */
	public OperationNotRequestedError() {
		super();
	}

	public OperationNotRequestedError(String msg) {
		super(msg);
	}

}
