package org.cydatec.core.vfs.metadata.handlers;

import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The "redirect" section: the virtual path a directory redirects to, or the
 * file a soft link points at. Nothing is written while no path is held.
 */
public class VFSRedirectHandler implements VFSMetadataHandler
{
  private static final String TAG = "redirect";
  private static final String URL_ATTR = "url";

  private String virtualURL = null;

  /**
   * @return the virtual path redirected to, or null
   */
  public String getVirtualURL()
  {
    return virtualURL;
  }

  /**
   * @param virtualURL the virtual path to redirect to, or null for none
   */
  public void setVirtualURL(String virtualURL)
  {
    this.virtualURL = virtualURL;
  }

  public void unpack(Element tree) throws VFSMetadataParseException
  {
    String value = tree.getAttribute(URL_ATTR);
    if (value.length() == 0)
    {
      throw new VFSMetadataParseException("No value for redirect attribute '" + URL_ATTR + "' found");
    }
    virtualURL = value;
  }

  public Element pack(Document doc)
  {
    if (virtualURL == null)
    {
      return null;
    }
    Element element = doc.createElement(TAG);
    element.setAttribute(URL_ATTR, virtualURL);
    return element;
  }
}
