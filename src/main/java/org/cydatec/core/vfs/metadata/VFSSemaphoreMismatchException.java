package org.cydatec.core.vfs.metadata;

/**
 * A VFS metadata lock mismatch exception.
 */

public class VFSSemaphoreMismatchException extends VFSMetadataException
{
  public VFSSemaphoreMismatchException()
  {
    super();
  }

  /**
   * Raised when a semaphore handed back differs from the one mapped for that file name.
   */
  public VFSSemaphoreMismatchException(String msg)
  {
    super(msg);
  }
}
