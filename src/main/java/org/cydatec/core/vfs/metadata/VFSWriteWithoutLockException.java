package org.cydatec.core.vfs.metadata;

/**
 * VFSWriteWithoutLockException.java
 * 
 * Thrown when there was an attempt to write metadata to a file without locking
 * it first.
 */

public class VFSWriteWithoutLockException extends VFSMetadataException
{
  public VFSWriteWithoutLockException()
  {
    super();
  }

  /**
   * Thrown by delete() and saveMetadata() when the metadata object no longer holds its lock.
   */
  public VFSWriteWithoutLockException(String msg)
  {
    super(msg);
  }
}
