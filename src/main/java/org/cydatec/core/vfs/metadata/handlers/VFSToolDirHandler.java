package org.cydatec.core.vfs.metadata.handlers;

import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The "tooldir" section: marks a redirected directory as a tool directory.
 * The section is written only while the flag is set.
 */
public class VFSToolDirHandler implements VFSMetadataHandler
{
  private static final String TAG = "tooldir";

  private boolean toolDir = false;

  /**
   * @param toolDir whether the directory is a tool directory
   */
  public void setToolDir(boolean toolDir)
  {
    this.toolDir = toolDir;
  }

  public void unpack(Element tree) throws VFSMetadataParseException
  {
    toolDir = true;
  }

  public Element pack(Document doc)
  {
    return toolDir ? doc.createElement(TAG) : null;
  }
}
