package org.cydatec.core.vfs.metadata;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.cydatec.core.vfs.VFSUtils;
import org.cydatec.core.vfs.metadata.handlers.VFSFreevaluesHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSGUIDHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSPermissionsHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSRedirectHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSTimeStampHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSToolDirHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VFSMetadata.java
 * 
 * A representation of the metadata for a VFS file. This collates a number of
 * metadata handlers. It supplies an interface to the outside world to get hold
 * of individual handlers using getHandler(key).. Files may be restricted to one
 * metadata handler, so for transactional processing, another class handles
 * changes to the metadata files, which keeps track of the locks etc on files
 * and provides access to the handler implementations.
 * 
 * Whether metadata is handled in XML format or serialized, or whatever is an
 * implementation detail.
 * 
 */

public class VFSMetadata implements VFSMetadataHandler
{

  // -------------------- Instance Fields --------------------------

  /**
   * The filename that the metadata refers to
   */
  private String filename;

  /**
   * The metadata control lock for this tree. If this is currently allowing
   * modifications to the mapping tree it will be non-null and null otherwise.
   * 
   */
  private VFSMetadataSemaphore controller;

  /**
   * Mapping between handler names and instances of handlers
   */
  private HashMap instanceMapping;

  // -------------------- Class Fields --------------------------

  /**
   * Map between handler names and handlers. Other classes can use these to get
   * hold of a new handler implementation which requires no metadata to work.
   */
  private static HashMap classMapping;

  // --------------------- Root element -----------------------------

  /**
   * Name of this meta-data element (<i>&lt;metadata&gt;</i>).
   */
  private static final String METADATA_ELEMENT = "metadata";

  // ----------------- Class Initialization -----------------------

  static
  {
    // The keys double as XML element names. unpack() looks up each section's tag name here, so
    // renaming a key changes which stored sections are recognised. Each mapped class needs a
    // public no-argument constructor, since it is built with newInstance().
    classMapping = new HashMap();
    classMapping.put("redirect", VFSRedirectHandler.class);
    classMapping.put("timestamp", VFSTimeStampHandler.class);
    classMapping.put("permissions", VFSPermissionsHandler.class);
    classMapping.put("freevalues", VFSFreevaluesHandler.class);
    classMapping.put("guid", VFSGUIDHandler.class);
    classMapping.put("tooldir", VFSToolDirHandler.class);
  }

  // --------------------- Constructor -----------------------------

  /**
   * Creates a new Metadata object for the given physical filename.
   * 
   * @param filename The filename that refers to this metadata.
   * @param lock A metadata tree control lock which will be used for every
   *          subsequent "write" operation.
   */
  VFSMetadata(String filename, VFSMetadataSemaphore lock)
  {
    this.filename = filename;
    this.controller = lock;
    // The map must exist before the timestamp handler is fetched below, because getHandler()
    // stores into it. As a result, every new object starts with a timestamp handler.
    this.instanceMapping = new HashMap();
    // Add a timestamp handler initially.
    getHandler("timestamp");
  }

  // ------------------------ Methods ----------------------------

  /**
   * Get the filename
   * 
   * @return String a string containing the filename.
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * Returns the semaphore used by this metadata object
   * 
   * @return The semaphore.
   */
  VFSMetadataSemaphore getSemaphore()
  {
    return controller;
  }

  /**
   * Revoke write permissions
   */
  void revokeWrite()
  {
    // Controller is used as an indicator for write permissions
    controller = null;
  }

  /**
   * Write permission is tied to holding the semaphore. It stays true until revokeWrite() clears
   * it, and is false from the start when the factory loads with releaseLock set.
   */
  boolean canWrite()
  {
    return controller != null;
  }

  // ------------------ Handler lookup methods -----------------------

  /**
   * Gets a metadata handler. This will contain data we already know, or may be
   * blank until the contents of the handler is altered. For the purposes of
   * saving metadata, it is worth noting that it doesn't matter whether you've
   * called some alter method or not - fetching a handler will ensure that
   * <i>every</i> metadata handler you fetch will be written out again. For
   * optimal performance, call getHandler() only for handlers you actually wish
   * to access.
   * 
   * @param handlerName the name of the metadata handler required.
   * @return the metadata handler with the given key.
   */
  public VFSMetadataHandler getHandler(String handlerName)
  {
    // Handlers are created lazily and cached per object, so repeated calls return the same
    // instance and changes accumulate on it. An unknown name returns null.
    VFSMetadataHandler handler = (VFSMetadataHandler) instanceMapping.get(handlerName);
    // Need to create new instance?
    if (handler == null)
    {
      Class impl = (Class) classMapping.get(handlerName);
      if (impl != null)
      {
        try
        {
          // A failed instantiation is only printed and returns null. unpack() instead turns the
          // same failures into parse exceptions.
          handler = (VFSMetadataHandler) impl.newInstance();
          instanceMapping.put(handlerName, handler);
        }
        catch (java.lang.InstantiationException e)
        {
          System.err.println(e);
        }
        catch (java.lang.IllegalAccessException e)
        {
          System.err.println(e);
        }
      }
    }

    return handler;
  }

  // ---------------- Action commands for the metadata ----------------

  /**
   * Deletes the metadata from the filesystem.
   */
  public boolean delete() throws VFSWriteWithoutLockException
  {
    // Deleting counts as a write, so it needs the lock just as saving does. The result is
    // File.delete()'s, which is false as well when no file exists.
    if (!canWrite())
    {
      throw new VFSWriteWithoutLockException("Attempt to delete " + getFilename() + " without lock");
    }
    File metadata = new File(getFilename());
    // Request a garbage collection before deleting the file.
    System.gc();
    return metadata.delete();
  }

  // ----------- Import/export/actions for the XML engine -------------

  /**
   * Create a shallow copy (Copies only the map between focus names and
   * handlers), used by the factory's shallowCopy() method.
   */
  public void shallowCopy(VFSMetadata source)
  {
    // Only the map is copied, so both objects share the same handler instances and a change
    // through one is seen by the other. A handler fetched later on either side is not shared.
    instanceMapping = (HashMap) source.instanceMapping.clone();
  }

  /**
   * Create a instances of handlers and unpack a given XML tree.
   * 
   * @throws VFSMetadataParseException
   */
  public void unpack(Element tree) throws VFSMetadataParseException
  {
    // Only element children are read, so text and comments between sections are skipped. A
    // repeated tag replaces the earlier handler, so the last section of a name wins. A stored
    // timestamp section replaces the handler added by the constructor.
    NodeList sections = tree.getChildNodes();
    for (int i = 0; i < sections.getLength(); i++)
    {
      Node section = sections.item(i);
      if (section instanceof Element)
      {
        // If it is recognised create a handler, otherwise
        // assume that it is meant for someone else
        Class impl = (Class) classMapping.get(((Element) section).getTagName());
        if (impl == null)
        {
          System.err
              .println("VFSMetadata.unpack(): Got request to handle section "
                  + ((Element) section).getTagName() + " without corresponding handler");
        }
        else
        {
          try
          {
            // Create an instance of the handler and call the unpack method.
            VFSMetadataHandler instance = (VFSMetadataHandler) impl.newInstance();
            // The handler is unpacked before it is stored, so one that throws never enters the
            // map.
            instance.unpack((Element) section);
            instanceMapping.put(((Element) section).getTagName(), instance);
          }
          catch (java.lang.InstantiationException e)
          {
            System.err.println(e);
            throw new VFSMetadataParseException(e.getMessage(), e);
          }
          catch (java.lang.IllegalAccessException e)
          {
            System.err.println(e);
            throw new VFSMetadataParseException(e.getMessage(), e);
          }
        }
      }
    }
  }

  /**
   * Packs the metadata into an XML tree.
   */
  public Element pack(Document doc)
  {
    // Create the root element
    Element root = doc.createElement(METADATA_ELEMENT);

    // Cycle through all instances and add each
    Iterator instances = instanceMapping.keySet().iterator();
    // Section order follows HashMap iteration and is not stable between runs. A handler that packs
    // to null is left out of the output.
    while (instances.hasNext())
    {
      String sectionName = (String) instances.next();
      VFSMetadataHandler handler = (VFSMetadataHandler) instanceMapping.get(sectionName);
      Element section = handler.pack(doc);
      if (section != null)
      {
        root.appendChild(section);
      }
    }

    return root;
  }

  public String toString()
  {
    StringBuffer output = new StringBuffer();
    if (canWrite())
    {
      output.append("VFSMetadata for " + getFilename()
          + ", metatdata is locked, write permitted.\nContents:\n");
    }
    else
    {
      output.append("VFSMetadata for " + getFilename()
          + ", metadata is not locked.\nContents:\n");
    }
    output.append(VFSUtils.metadataToString(this));
    return output.toString();
  }
}
