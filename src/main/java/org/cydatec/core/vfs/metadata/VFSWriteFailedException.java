package org.cydatec.core.vfs.metadata;

/**
 * VFSWriteFailedException.java
 * 
 * Thrown when a manipulation of metadata failed to commit to the filesystem.
 */

public class VFSWriteFailedException extends VFSMetadataException
{
  public VFSWriteFailedException()
  {
    super();
  }

  public VFSWriteFailedException(String msg)
  {
    super(msg);
  }

  /**
   * Used by saveMetadata() to wrap a TransformerException raised while writing the XML file.
   */
  public VFSWriteFailedException(String msg, Exception cause)
  {
    super(msg, cause);
  }
}
