/*
 * Common exception type for metadata errors; the parse, lock-mismatch, write-failed and
 * write-without-lock exceptions extend it, so one catch covers them all.
 */
package org.cydatec.core.vfs.metadata;

import org.cydatec.core.vfs.VFSException;

/**
 * A generic VFS exception
 */

public class VFSMetadataException extends VFSException
{
  public VFSMetadataException()
  {
    super();
  }

  public VFSMetadataException(String msg)
  {
    super(msg);
  }

  /**
   * Passes the wrapped exception on to the parent, as subclasses do when wrapping parser or
   * transformer failures.
   */
  public VFSMetadataException(String msg, Exception cause)
  {
    super(msg, cause);
  }
}
