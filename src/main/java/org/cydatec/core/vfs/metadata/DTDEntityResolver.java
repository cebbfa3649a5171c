package org.cydatec.core.vfs.metadata;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An <code>EntityResolver</code> that fetches a DTD from a relative path.
 */
class DTDEntityResolver implements EntityResolver
{
  /**
   * A relative path to the DTD, passed in at creation time.
   */
  private String relativePath = null;

  DTDEntityResolver(String relativePath)
  {
    this.relativePath = relativePath;
  }

  /**
   * Resolves an entity to the DTD found at the relative path.
   * 
   * @param publicId The public id.
   * @param systemId The system id. If it is null nothing is resolved.
   */
  public InputSource resolveEntity(String publicId, String systemId)
  {
    // A null system id returns null, which lets the parser fall back to its own default
    // resolution.
    if (systemId == null)
    {
      return null;
    }
    int idx = systemId.lastIndexOf('/');
    if (idx > -1)
    {
      systemId = systemId.substring(idx + 1);
    }
    // The path is looked up relative to this class's package on the class path. A missing resource
    // returns null, which again leaves the parser to its default resolution.
    InputStream is = DTDEntityResolver.class.getResourceAsStream(relativePath);
    if (is != null)
    {
      return new InputSource(is);
    }
    else
    {
      return null;
    }
  }
}
