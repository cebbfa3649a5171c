/*
 * Holds the metadata's timestamp section: a new handler takes the current time in milliseconds,
 * unpack overwrites it with the stored value, and pack writes it back as a decimal string.
 */
package org.cydatec.core.vfs.metadata.handlers;

import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The "timestamp" section: the time, in milliseconds, the metadata was made.
 */
public class VFSTimeStampHandler implements VFSMetadataHandler
{
  private static final String TAG = "timestamp";
  private static final String TIME_ATTR = "time";

  private long time = System.currentTimeMillis();

  public void unpack(Element tree) throws VFSMetadataParseException
  {
    try
    {
      // An absent attribute comes back as an empty string, and parseLong fails on it just as on
      // non-numeric text; both become a parse exception that keeps the cause.
      time = Long.parseLong(tree.getAttribute(TIME_ATTR));
    }
    catch (NumberFormatException e)
    {
      throw new VFSMetadataParseException("No legal value for timestamp attribute '" + TIME_ATTR + "' found", e);
    }
  }

  public Element pack(Document doc)
  {
    Element element = doc.createElement(TAG);
    element.setAttribute(TIME_ATTR, Long.toString(time));
    return element;
  }
}
