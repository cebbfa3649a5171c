package org.cydatec.core.vfs.metadata;

/**
 * A VFS Metadata Parsing exception. Raised when trying to parse ill-formed
 * metadata files.
 */

public class VFSMetadataParseException extends VFSMetadataException
{
  public VFSMetadataParseException()
  {
    super();
  }

  public VFSMetadataParseException(String msg)
  {
    super(msg);
  }

  /**
   * Keeps the underlying parser or instantiation exception as the cause, as unpack() and
   * loadMetadata() pass it.
   */
  public VFSMetadataParseException(String msg, Exception cause)
  {
    super(msg, cause);
  }
}
