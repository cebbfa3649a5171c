package org.cydatec.core.vfs.metadata.handlers;

import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.cydatec.core.vfs.security.ACL;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The "permissions" section: the access control list of the resource.
 */
public class VFSPermissionsHandler implements VFSMetadataHandler
{
  private static final String TAG = "permissions";

  private ACL accessControlList = new ACL();

  /**
   * @return the resource's ACL; a new handler holds a new, empty ACL
   */
  public ACL getAccessControlList()
  {
    return accessControlList;
  }

  /**
   * @param accessControlList the ACL to keep
   */
  public void setAccessControlList(ACL accessControlList)
  {
    this.accessControlList = accessControlList;
  }

  public void unpack(Element tree) throws VFSMetadataParseException
  {
    NodeList acls = tree.getElementsByTagName(ACL.ACL_TAG);
    if (acls.getLength() == 0)
    {
      throw new VFSMetadataParseException("No ACL found in permissions section");
    }
    ACL acl = new ACL();
    acl.unpack((Element) acls.item(0));
    accessControlList = acl;
  }

  public Element pack(Document doc)
  {
    Element element = doc.createElement(TAG);
    element.appendChild(accessControlList.pack(doc));
    return element;
  }
}
