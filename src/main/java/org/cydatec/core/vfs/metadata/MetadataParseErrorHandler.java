package org.cydatec.core.vfs.metadata;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An <code>ErrorHandler</code> for metadata files: warnings are printed,
 * errors and fatal errors refuse the file.
 */
class MetadataParseErrorHandler implements ErrorHandler
{
  public void warning(SAXParseException e)
  {
    System.err.println("Metadata parse warning at line " + e.getLineNumber() + ": " + e.getMessage());
  }

  public void error(SAXParseException e) throws SAXException
  {
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXException
  {
    throw e;
  }
}
