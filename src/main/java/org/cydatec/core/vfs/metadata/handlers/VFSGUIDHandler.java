/*
 * Holds one resource's GUID section. A new handler starts with a random UUID, unpack replaces it
 * with the stored value, and pack writes it back as the value attribute, so a stored GUID is kept
 * across loads and saves.
 */
package org.cydatec.core.vfs.metadata.handlers;

import java.util.UUID;

import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The "guid" section: a globally unique id made when the handler is new and
 * kept from then on.
 */
public class VFSGUIDHandler implements VFSMetadataHandler
{
  private static final String TAG = "guid";
  private static final String VALUE_ATTR = "value";

  private String guid = UUID.randomUUID().toString();

  public void unpack(Element tree) throws VFSMetadataParseException
  {
    String value = tree.getAttribute(VALUE_ATTR);
    // getAttribute gives an empty string when the attribute is absent, so an empty value fails the
    // load instead of keeping the random UUID.
    if (value.length() == 0)
    {
      throw new VFSMetadataParseException("No value for guid attribute '" + VALUE_ATTR + "' found");
    }
    guid = value;
  }

  public Element pack(Document doc)
  {
    Element element = doc.createElement(TAG);
    element.setAttribute(VALUE_ATTR, guid);
    return element;
  }
}
