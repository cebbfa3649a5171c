package org.cydatec.core.vfs.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VFSMetadataHandler.java
 * 
 * An interface for metadata handlers. This collates a number of metadata
 * handlers. It supplies an interface to the outside world to get hold of
 * individual handlers using getHandler(key). Files may be restricted to one
 * metadata handler, so for transactional processing, another class handles
 * changes to the metadata files, which keeps track of the locks etc on files
 * and provides access to the handler implementations.
 * 
 * Whether metadata is handled in XML format or serialized, or whatever is an
 * implementation detail.
 * 
 */
public interface VFSMetadataHandler
{

  /**
   * Unpack the XML structure into instances of handlers.
   * 
   * @throws VFSMetadataParseException
   */
  public void unpack(Element tree) throws VFSMetadataParseException;

  /**
   * Pack the instances of handlers into an XML tree.
   */
  public Element pack(Document doc);

}
