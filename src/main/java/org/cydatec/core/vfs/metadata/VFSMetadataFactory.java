package org.cydatec.core.vfs.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cydatec.core.ThreadData;
import org.cydatec.core.vfs.StandardVFS;
import org.cydatec.core.vfs.metadata.handlers.VFSFreevaluesHandler;
import org.cydatec.core.vfs.metadata.handlers.VFSRedirectHandler;
import org.cydatec.core.vfs.security.AccessDeniedException;
import org.cydatec.core.vfs.security.SecurityConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * VFSMetadataFactory.java Interface to reading, writing and deleting metadata
 * from vfs. Each metadata file is guarded by a semaphore; metadata obtained
 * with a lock may be saved, which writes it back and releases the lock.
 */
public class VFSMetadataFactory implements SecurityConstants
{

  /**
   * Read at every load, so a change affects later loads only.
   */
  private static boolean isValidatingXml = false;

  /**
   * Shared by every parse. It points external entities at the DTD resource at this path, relative
   * to the resolver's package.
   */
  private static final DTDEntityResolver metadataDtdResolver = new DTDEntityResolver("dtd/vfsmetadata.dtd");

  private static final MetadataParseErrorHandler metadataErrorHandler = new MetadataParseErrorHandler();

  /** File extension of a metadata file (<i>.metadata</i>). */
  public static final String META_EXTENSION = ".metadata";

  /**
   * A map of metadata locks. Whenever some VFSMetadata is created, it is
   * allocated a lock, which can be used in transactional writes if save() is
   * called.
   */
  private static HashMap lockMap = new HashMap();

  // ------------------------ Methods ----------------------------

  /**
   * Get the value of whether we are validating XML documents in the Cydatec
   * system. Because we have metadata which lists external URLs in systemIds for
   * the document type, namespaces and schemas, if we validate XML documents on
   * parse we must have network access and use of external DNS when processing
   * the metadata files. This is false by default.
   * 
   * @return whether XML documents are validated.
   */
  public static boolean isValidatingXml()
  {
    return isValidatingXml;
  }

  /**
   * Set the value of whether we are validating XML documents in the Cydatec
   * system. Because we have metadata which lists external URLs in systemIds for
   * the document type, namespaces and schemas, if we validate XML documents on
   * parse we must have network access and use of external DNS when processing
   * the metadata files. This is false by default.
   * 
   * @param now The new value of setValidateXml.
   */
  public static void setValidateXml(boolean now)
  {
    isValidatingXml = now;
  }

  /**
   * Creates an empty metadata object. This is locked and can be used in
   * writing, then stored.
   * 
   * @param physicalFilename The physical filename corresponding to this
   *          metadata object.
   */
  public static VFSMetadata newMetadata(String physicalFilename)
  {
    // The extension is appended only when missing. For example, "a.txt" becomes "a.txt.metadata",
    // while "a.txt.metadata" stays as is. Either name therefore reaches the same lock and file.
    String metadataFileName = null;
    // Add extension if it isn't already there
    if (physicalFilename.endsWith(META_EXTENSION))
    {
      metadataFileName = physicalFilename;
    }
    else
    {
      metadataFileName = physicalFilename + META_EXTENSION;
    }
    // Blocks until the file's lock is free. The new object keeps the lock until saveMetadata() or
    // forceUnlock() releases it.
    VFSMetadataSemaphore controller = obtainSemaphore(metadataFileName);
    return new VFSMetadata(metadataFileName, controller);
  }

  /**
   * Returns whether a particular physical filename has a metadata file
   * corresponding to it.
   */
  public static boolean exists(String physicalFilename)
  {
    String metadataFileName = null;
    // Add extension if it isn't already there
    if (physicalFilename.endsWith(META_EXTENSION))
    {
      metadataFileName = physicalFilename;
    }
    else
    {
      metadataFileName = physicalFilename + META_EXTENSION;
    }
    // Only checks for the file and takes no lock, so the answer may be out of date by the time it
    // is used.
    return new File(metadataFileName).exists();
  }

  /**
   * Loads the metadata from the filesystem corresponding to the given filename.
   * 
   * @param physicalFilename The physical file to get metadata from
   * @param releaseLock - If true, the metadata tree will not be locked,
   *          otherwise a lock will be kept.
   * @return Metadata an XML based representation of the metadata.
   * @exception IOException Thrown if an I/O error occurs opening the named file
   *              for reading.
   * @exception VFSMetadataParseException Thrown if a parsing error occurs.
   */
  public static VFSMetadata loadMetadata(String physicalFilename, boolean releaseLock) throws IOException,
      VFSMetadataParseException
  {
    String metadataFileName = null;
    // Add extension if it isn't already there
    if (physicalFilename.endsWith(META_EXTENSION))
    {
      metadataFileName = physicalFilename;
    }
    else
    {
      metadataFileName = physicalFilename + META_EXTENSION;
    }
    // The lock is taken even when releaseLock is true, so a read waits for any writer to finish
    // and then releases the lock in the finally block.
    VFSMetadataSemaphore controller = obtainSemaphore(metadataFileName);
    VFSMetadata metadata = null;
    try
    {
      // Passing null makes the object read-only from the start. The lock is still released below,
      // using the name and the local controller.
      metadata = new VFSMetadata(metadataFileName, releaseLock ? null : controller);
      // Try to load it.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(isValidatingXml);
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      docBuilder.setEntityResolver(metadataDtdResolver);
      docBuilder.setErrorHandler(metadataErrorHandler);
      // A missing or unreadable file surfaces as an IOException and is rethrown below after the
      // lock is released.
      Document metaDoc = docBuilder.parse(new File(metadataFileName));
      metadata.unpack(metaDoc.getDocumentElement());
    }
    catch (IllegalArgumentException e)
    {
      // Every error path releases the lock even when the caller asked to keep it, because no
      // object is returned that could release it later.
      releaseLock = true; // Force release
      System.err.println("VFSMetadataFactory.loadMetadata(" + physicalFilename + ", " + releaseLock
          + "): IllegalArgumentException: " + e.getMessage());
      e.printStackTrace(System.err);
      return null;
    }
    catch (ParserConfigurationException e)
    {
      releaseLock = true; // Force release
      System.err.println("VFSMetadataFactory.loadMetadata(" + physicalFilename + ", " + releaseLock
          + "): ParserConfigurationException: " + e.getMessage());
      e.printStackTrace(System.err);
      return null;
    }
    catch (VFSMetadataParseException e)
    {
      releaseLock = true;
      // Handler unpack errors reach the caller as an IOException with the parse exception as its
      // cause. SAX errors below are thrown as VFSMetadataParseException instead.
      IOException ioe = new IOException(e.getMessage());
      if (ioe.getCause() == null)
      {
        ioe.initCause(e);
      }
      throw ioe;
    }
    catch (IOException e)
    {
      releaseLock = true;
      throw e;
    }
    catch (SAXException e)
    {
      releaseLock = true;
      throw new VFSMetadataParseException(e.getMessage(), e);
    }
    finally
    {
      // If an exception was thrown or linkage referred to null and
      // slipped through we don't want to have a lock present on the
      // metadata (as otherwise it will never be released) so we monitor
      // for this by a boolean, which is true if we had to free the lock.
      if (releaseLock)
      {
        try
        {
          releaseSemaphore(metadataFileName, controller);
        }
        catch (VFSSemaphoreMismatchException e)
        {
          System.err.println(e.getMessage() + "\nStack trace:\n" + e.getStackTrace());
        }
      }
    }

    // Returned with the lock still held unless releaseLock was true. In that case the caller must
    // save it or call forceUnlock().
    return metadata;
  }

  /**
   * Create a shallow copy. This copies all the handlers and their local
   * information to a different file.
   * 
   * @param physicalFilename The new physical filename
   * @param source a VFSMetadata object with a valid handler hashmap.
   * 
   * @return VFSMetadata a clone object with the same handlers as the source.
   */
  public static VFSMetadata shallowCopy(String physicalFilename, VFSMetadata source)
  {
    // The copy takes its own lock on the new name but shares handler instances with source, so
    // saving it writes the source's current values.
    VFSMetadata newdata = newMetadata(physicalFilename);
    newdata.shallowCopy(source);
    return newdata;
  }

  /**
   * Save metadata currently in memory back to the filesystem and release the
   * semaphore.
   * 
   * @throws VFSWriteWithoutLockException if attempt is made to write without
   *           acquiring a lock first
   * @throws VFSWriteFailedException if metadata file could not be written
   */
  public static void saveMetadata(VFSMetadata metadata) throws IOException,
      VFSWriteWithoutLockException, VFSWriteFailedException
  {
    // Try to write it
    if (!metadata.canWrite()) { throw new VFSWriteWithoutLockException(
        "Attempt to call save for " + metadata); }
    // Only a lock holder may save. The lock is released whatever the outcome, so a failed save
    // cannot be retried with the same object.
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      Document metaDoc = docBuilder.newDocument();

      // Pack metadata into the tree
      Element rootedTree = metadata.pack(metaDoc);
      metaDoc.appendChild(rootedTree);

      // Write the doc tree out
      Transformer writeTrans = TransformerFactory.newInstance().newTransformer();
      writeTrans.setOutputProperty(OutputKeys.INDENT, "yes");
      // This is specific to the xalan.jar implementation, if none other...
      writeTrans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      // Written files name a bare DTD system id. When the file is read back, the loader's resolver
      // supplies the DTD from the class path.
      writeTrans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "vfsmetadata.dtd");
      // Opening truncates any existing file, so its old content is gone before the transform
      // starts.
      FileOutputStream out = new FileOutputStream(metadata.getFilename());
      try
      {
        writeTrans.transform(new DOMSource(metaDoc), new StreamResult(out));
      }
      finally
      {
        try
        {
          // Close failures are only logged, so they do not replace a transform error or skip the
          // lock release.
          out.close();
        }
        catch (IOException e)
        {
          System.err.println(e);
        }
      }
    }
    catch (TransformerException e)
    {
      throw new VFSWriteFailedException("Message from Exception was: " + e.getMessage(), e);
    }
    catch (ParserConfigurationException e)
    {
      System.err.println("VFSMetadataFactory.saveMetadata(" + metadata + "): " + e.getMessage()
          + "\nStack Trace:\n" + e.getStackTrace());
    }
    finally
    {
      // Need to release the lock, because we now have modified it.
      try
      {
        // Runs on success and failure alike. Write permission is revoked afterwards even if the
        // release fails.
        releaseSemaphore(metadata.getFilename(), metadata.getSemaphore());
      }
      catch (VFSSemaphoreMismatchException e)
      {
        System.err.println(e.getMessage() + "\nStack trace:\n" + e.getStackTrace());
      }
      metadata.revokeWrite();
    }
  }

  /**
   * Drops the lock without writing anything. Returns false when the object has no write
   * permission; otherwise returns the release result. Write permission is revoked even when the
   * release is refused.
   */
  public static boolean forceUnlock(VFSMetadata metadata)
  {
    boolean result = false;
    if (!metadata.canWrite()) { return false; }
    if (metadata.getSemaphore() != null)
    {
      try
      {
        result = releaseSemaphore(metadata.getFilename(), metadata.getSemaphore());
      }
      catch (VFSSemaphoreMismatchException e)
      {
        System.err.println(e.getMessage() + "\nStack trace:\n" + e.getStackTrace());
      }
      metadata.revokeWrite();
    }
    return result;
  }

  /**
   * Returns a copy of the lock map, mapping names of locks to the times they
   * were locked at. Its access is synchronized and it is only available to
   * sysadmin (or when debugging).
   * 
   * @return HashMap the lock map.
   * @throws AccessDeniedException if the calling code is not protected with
   *           sysadmin permissions.
   */
  public static HashMap adminLockList() throws AccessDeniedException
  {
    // Allowed for sysadmin, or for any caller while StandardVFS.DEBUG is on, since the debug
    // logging in this class calls it.
    HashMap lockedFiles = new HashMap();
    // Did we request it with a context which allows it?
    if (!StandardVFS.DEBUG
        && !ThreadData.getPrincipal().getName().equals(
            ADMIN_USER)) { throw new AccessDeniedException(
        "Attempt to call adminUnlock() without correct permissions"); }

    // Add any currently locked files to the map
    synchronized (lockMap)
    {
      // Only entries that are currently locked are copied, each as the file name mapped to its
      // last lock time.
      Iterator locks = lockMap.keySet().iterator();
      while (locks.hasNext())
      {
        String name = (String) locks.next();
        if (((VFSMetadataSemaphore) lockMap.get(name)).isLocked()) lockedFiles.put(name,
            new Long(((VFSMetadataSemaphore) lockMap.get(name)).getLastLockedTime()));
      }
    }
    return lockedFiles;
  }

  /**
   * Attempts to manually free a lock on the given filename, providing that the
   * lock was acquired at a time matching the given locktime. Sysadmin only, as
   * in adminLockList.
   * 
   * @return true if the operation was a success.
   * @throws AccessDeniedException if the calling code is not protected with
   *           sysadmin permissions.
   */
  public static boolean adminUnlock(String name, long lockTime) throws AccessDeniedException
  {
    // Did we request it with a context which allows it?
    if (!ThreadData.getPrincipal().getName().equals(ADMIN_USER)) { throw new AccessDeniedException(
        "Attempt to call adminUnlock() without correct permissions"); }

    // Try to release the lock
    synchronized (lockMap)
    {
      // lockTime must equal the lock's last locked time, so an unlock aimed at an earlier holder
      // cannot release a newer one. The semaphore's own release() adds the wait-time and principal
      // checks.
      if (lockMap.get(name) != null)
      {
        try
        {
          if (!((VFSMetadataSemaphore) lockMap.get(name)).isLocked()) { return false; }
          if (((VFSMetadataSemaphore) lockMap.get(name)).getLastLockedTime() != lockTime) { return false; }
          return releaseSemaphore(name, (VFSMetadataSemaphore) lockMap.get(name));
        }
        catch (VFSSemaphoreMismatchException e)
        {
          System.err.println(e.getMessage() + "\nStack trace:\n" + e.getStackTrace());
        }
      }
    }
    return false;
  }

  /**
   * Private method to get a semaphore for a particular file. All metadata
   * lookups are managed synchronously, i.e only one comes in at a time with our
   * semaphore engine.
   */
  private static VFSMetadataSemaphore obtainSemaphore(String name)
  {
    // Registration happens inside the map lock, so releaseSemaphore() cannot remove this entry
    // between the lookup and the acquire. The wait itself happens outside, so locks on other files
    // stay reachable.
    VFSMetadataSemaphore lock = null;
    // Check for existence of lock and add one if not present
    synchronized (lockMap)
    {
      lock = (VFSMetadataSemaphore) lockMap.get(name);
      if (lock == null)
      {
        lock = new VFSMetadataSemaphore();
        lockMap.put(name, lock);
      }
      // Having allocated the lock, we register our interest in it
      lock.register();
    }
    // Wait for it outside the synchronization
    if (StandardVFS.DEBUG)
    {
      try
      {
        System.err.println("[Thread " + ThreadData.get("thread.number")
            + "]: VFSMetadata about to request lock on " + name + " Locklist: " + adminLockList());
      }
      catch (AccessDeniedException e)
      {
        System.err.println("[Thread " + ThreadData.get("thread.number")
            + "]: VFSMetadata about to request lock on " + name);
      }
    }
    // Blocks here while another holder has the same file.
    lock.acquire();
    if (StandardVFS.DEBUG)
    {
      try
      {
        System.err.println("[Thread " + ThreadData.get("thread.number")
            + "]: obtained lock on " + name + " Locklist: " + adminLockList());
      }
      catch (AccessDeniedException e)
      {
        System.err.println("[Thread " + ThreadData.get("thread.number")
            + "]: obtained lock on " + name);
      }
    }
    return lock;
  }

  /**
   * Private method to release a particular semaphore. All metadata saves are
   * managed synchronously, i.e only one comes in at a time with our semaphore
   * engine.
   */
  private static boolean releaseSemaphore(String name, VFSMetadataSemaphore lock)
      throws VFSSemaphoreMismatchException
  {
    if (StandardVFS.DEBUG)
    {
      try
      {
        System.err.println("[Thread " + ThreadData.get("thread.number")
            + "]: VFSMetadata about to release lock on " + name + " Locklist: " + adminLockList());
      }
      catch (AccessDeniedException e)
      {
        System.err.println("[Thread " + ThreadData.get("thread.number")
            + "]: VFSMetadata about to release lock on " + name);
      }
    }
    synchronized (lockMap)
    {
      // The given semaphore must be the one currently mapped. A stale one from a removed entry
      // throws instead of releasing.
      VFSMetadataSemaphore verify = (VFSMetadataSemaphore) lockMap.get(name);
      if (verify != lock) { throw new VFSSemaphoreMismatchException(
          "Mismatch between provided semaphore and semaphore stored in map table, name is " + name); }
      // Registration drops only on a successful release. The entry is removed when its count
      // reaches zero, and a later obtainSemaphore() then creates a fresh one.
      if (lock.release())
      {
        // De-register interest and remove the lock once nobody is
        // registered with it any more.
        lock.deregister();
        if (lock.registeredCount() == 0)
        {
          lockMap.remove(name);
        }
        return true;
      }
    }
    // Only get here when the lock failed to release
    return false;
  }

  // ---------------------- Test method -----------------------------

  public static void main(String[] args)
  {
    try
    {
      if (args.length < 2)
      {
        System.err
            .println("Usage: VFSMetadataFactory <filename> <operation>\n"
                + "filename  the name of the file to use in metadata operations\n"
                + "operation 0 = new and write\n" + "          1 = read and print\n"
                + "          2 = read, modify, write\n" + "          3 = delete\n");
      }
      else
      {
        // A non-numeric operation throws NumberFormatException, which the catch below reports.
        switch (Integer.parseInt(args[1]))
        {
        case 0:
        {
          VFSMetadata metadata = newMetadata(args[0]);
          VFSRedirectHandler redirectHandler = (VFSRedirectHandler) metadata.getHandler("redirect");
          redirectHandler.setVirtualURL("vfs://foo/bar/quux/wibble/");

          VFSFreevaluesHandler freevaluesHandler = (VFSFreevaluesHandler) metadata.getHandler("freevalues");
          freevaluesHandler.put("foo", "bar");
          freevaluesHandler.put("blurgle", "xyzzy");
          freevaluesHandler.put("eek", "ook");
          freevaluesHandler.put("wurble", "flub");

          // Fetching the handler adds a GUID section.
          metadata.getHandler("guid");
          saveMetadata(metadata);
        }
          break;

        case 1:
        {
          // Read-only load, so the lock is already released before printing.
          VFSMetadata metadata = loadMetadata(args[0], true);
          System.out.println(metadata);
        }
          break;

        case 2:
        {
          // Keeps the lock so that saveMetadata() can write the file and release it.
          VFSMetadata metadata = loadMetadata(args[0], false);
          VFSRedirectHandler redirectHandler = (VFSRedirectHandler) metadata.getHandler("redirect");
          System.out.println("Redirect currently " + redirectHandler.getVirtualURL());
          redirectHandler.setVirtualURL("vfs://yet/another/virtual/url/");
          System.out.println(metadata);
          saveMetadata(metadata);
        }
          break;

        case 3:
        {
          // Takes a lock through newMetadata() first, since delete() refuses to run without one.
          VFSMetadata metadata = newMetadata(args[0]);
          metadata.delete();
        }
          break;

        default:
          System.err.println("Unknown operation requested.");
        }
      }
    }
    catch (Exception e)
    {
      System.err.println("Exception: " + e);
      e.printStackTrace();
    }
    System.out.println("Done testing");
  }

}
