package org.cydatec.core.vfs.metadata.handlers;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The "freevalues" section: free text values kept under keys.
 */
public class VFSFreevaluesHandler implements VFSMetadataHandler
{
  private static final String TAG = "freevalues";
  private static final String VALUE_TAG = "value";
  private static final String KEY_ATTR = "key";

  private Map values = new TreeMap();

  /**
   * Keeps a value under a key.
   *
   * @return the value the key held before, or null
   */
  public String put(String key, String value)
  {
    return (String) values.put(key, value);
  }

  /**
   * Drops the value of a key.
   *
   * @return the value the key held before, or null
   */
  public String remove(String key)
  {
    return (String) values.remove(key);
  }

  public void unpack(Element tree) throws VFSMetadataParseException
  {
    NodeList items = tree.getElementsByTagName(VALUE_TAG);
    for (int i = 0; i < items.getLength(); i++)
    {
      Element item = (Element) items.item(i);
      values.put(item.getAttribute(KEY_ATTR), item.getTextContent());
    }
  }

  public Element pack(Document doc)
  {
    Element element = doc.createElement(TAG);
    Iterator keys = values.keySet().iterator();
    while (keys.hasNext())
    {
      String key = (String) keys.next();
      Element item = doc.createElement(VALUE_TAG);
      item.setAttribute(KEY_ATTR, key);
      item.setTextContent((String) values.get(key));
      element.appendChild(item);
    }
    return element;
  }
}
