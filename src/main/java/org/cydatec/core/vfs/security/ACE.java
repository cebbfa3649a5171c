package org.cydatec.core.vfs.security;

import org.cydatec.core.vfs.VFSInternalError;
import org.cydatec.core.vfs.VFSOperation;
import org.cydatec.core.vfs.VFSUtils;
import org.cydatec.core.vfs.metadata.VFSMetadataHandler;
import org.cydatec.core.vfs.metadata.VFSMetadataParseException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * This class represents an ACE(Access Control Entry) with all associated data.
 * Data is:
 *
 * <ul>
 *
 * <li>Principal Type, 2 possible values, this indicates the type of principal to
 * which the ACE is to be applied.
 *
 * <li>ACE Type, 2 possible values, which decide whether the see flag alone or
 * the see flag together with the operation's own flag grants an operation.
 *
 * <li>Inheritance Level, This is zero for this file, for ACLs inherited from
 * parent directories it is non zero. An inheritance level of 1, indicates that the
 * ACL has been inherited from the immediate parent directory.
 *
 * <li>PermissionFlags. These can be set on or off individually.
 *
 * <li>Principal Name.
 *
 * </ul>
 */

public final class ACE implements SecurityConstants, VFSMetadataHandler, Cloneable, Comparable {
  private ACL parentACL;
  private String principalName;
  private int principalType = USER;
  private int aceType = DENY;
  private int inheritanceLevel = 0;
  /**
   * Indices 0 to 9 follow the permission flag constants and the order of PERMISSION_STRINGS, which
   * pack and unpack rely on; that array needs at least 10 entries.
   */
  private boolean[] flags = new boolean[PERMISSION_STRINGS.length];

  /*
   * The tag we use to identify ourselves on unpacking
   */
  static final String ACE_TAG = "ace";

  // These are the attribute names we use.
  private static final String ACE_PRINCIPAL_ATTR = "principal";
  private static final String ACE_PRINCIPAL_TYPE_ATTR = "principal_type";
  private static final String ACE_TYPE_ATTR = "ace_type";
  private static final String ACE_INHERITED_ATTR = "inherited";

  /**
   * Constructor used internally that only sets the parent ACL.
   */
  ACE(ACL parentACL) {
    setParentACL(parentACL);
  }


  /**
   * Constructor that sets principal info and ace type.
   */
  ACE(ACL parentACL, String principalName, int principalType, int aceType) {
    setParentACL(parentACL);
    setPrincipalName(principalName);
    setPrincipalType(principalType);
    setACEType(aceType);
  }


  ACL getParentACL() {
    return parentACL;
  }


  void setParentACL(ACL parentACL) {
    this.parentACL = parentACL;
  }


  /**
   * Return the principal name as a String
   */

  public String getPrincipalName() {
    return principalName;
  }


  /**
   * Set the principal name as a String
   */

  private void setPrincipalName(String principalName) {
    if (principalName == null || principalName.length() == 0) {
      throw new IllegalArgumentException(
              "Null or zero length principalName values not allowed.");
    }
    this.principalName = principalName;
  }


  /**
   * Method to return the principal type as an integer value.
   */
  public int getPrincipalType() {
    return principalType;
  }


  /**
   * Method to set the principal type from an integer constant (USER or ROLE).
   */
  private void setPrincipalType(int principalType) {
    // Only USER and ROLE are accepted, and pack uses the value directly as an index into
    // PRINCIPAL_TYPE_STRINGS.
    if (principalType != USER && principalType != ROLE) {
      throw new IllegalArgumentException(
              "principal type constant unknown: " + principalType);
    }
    this.principalType = principalType;
  }


  /**
   * Method that should return which type of entry this ACE is.
   */

  public int getACEType() {
    return aceType;
  }


  private void setACEType(int aceType) {
    if (aceType != DENY && aceType != ALLOW) {
      throw new IllegalArgumentException("ACE type constant not known: " + aceType);
    }
    this.aceType = aceType;
  }


  /**
   * Returns how many directory levels up this ACE was inherited from.
   */
  public int getInheritanceLevel() {
    return inheritanceLevel;
  }


  void setInheritanceLevel(int inheritanceLevel) {
    // Zero means the entry belongs to this file; a positive value counts the directory levels it
    // was inherited across.
    if (inheritanceLevel < 0) {
      throw new IllegalArgumentException(
              "Inheritance level may not be less than zero. Value is: "
                      + inheritanceLevel);
    }
    this.inheritanceLevel = inheritanceLevel;
  }


  public boolean isResourceOwner() {
    if (getParentACL() == null) {
      throw new VFSInternalError("ACE not associated with parent ACL");
    }
    else {
      return getParentACL().isResourceOwner();
    }
  }


  /**
   * Checks to see whether the principals in the current thread
   * will satisfy the principal in this ACE.
   */

  public boolean matchesPrincipals() throws VFSInternalError {
    GenericPrincipal principals = SecurityUtils.getThreadPrincipal();
    return principals.hasPrincipal(getPrincipalName(), getPrincipalType());
  }


  boolean evaluateForACEType(VFSOperation op) {
    // Principal name and type are tested before isResourceOwner, so only an "owner" entry needs a
    // parent ACL here. For the owner, the ACE applies without consulting the thread's principals.
    if (getPrincipalName().equals(OWNER_USER) && getPrincipalType() == USER &&
            isResourceOwner()) {
      // special case. With ACE principal 'owner' if
      // the resource is owned by the user we make the
      // ACE be evaluated regardless of the users
      // group membership.
      return (evaluateOp(op));
    }
    else if (matchesPrincipals()) {
      return (evaluateOp(op));
    }
    return false;
  }


  private boolean evaluateOp(VFSOperation op) {
    // Listing, existence, permission reads and redirect or soft-link lookups need only the see
    // flag, whatever the ACE type. Every other branch below combines see with the operation's own
    // flag: a DENY ACE matches if either is set, an ALLOW ACE only if both are.
    if (op.equals(VFSOperation.EXISTS) ||
            op.equals(VFSOperation.LIST_DIR) ||
            op.equals(VFSOperation.LIST_DIR_WITHOUT_REDIRECTS) ||
            op.equals(VFSOperation.GET_PERMISSIONS) ||
            op.equals(VFSOperation.GET_REDIRECT)
            || op.equals(VFSOperation.GET_FILE_SOFT_LINK)) {
      return hasSeeFlag();
    }
    else if (op.equals(VFSOperation.OPEN_READ_STREAM)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasReadFlag();
      }
      else {
        return hasSeeFlag() && hasReadFlag();
      }
    }
    else if (op.equals(VFSOperation.OPEN_WRITE_STREAM) ||
            op.equals(VFSOperation.PUT_FREEVALUE)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasWriteFlag();
      }
      else {
        return hasSeeFlag() && hasWriteFlag();
      }
    }
    else if (op.equals(VFSOperation.CREATE_SHADOW_FILE)) {
      return hasShadowFlag();
    }
    else if (op.equals(VFSOperation.CREATE_FILE) ||
            op.equals(VFSOperation.CREATE_FILE_SOFT_LINK) ||
            op.equals(VFSOperation.SET_FILE_SOFT_LINK)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasCreateFileFlag();
      }
      else {
        return hasSeeFlag() && hasCreateFileFlag();
      }
    }
    else if (op.equals(VFSOperation.CREATE_DIR)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasCreateDirFlag();
      }
      else {
        return hasSeeFlag() && hasCreateDirFlag();
      }
    }
    else if (op.equals(VFSOperation.DELETE_FILE) ||
            op.equals(VFSOperation.DELETE_DIR)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasDeleteFlag();
      }
      else {
        return hasSeeFlag() && hasDeleteFlag();
      }
    }
    else if (op.equals(VFSOperation.SET_PERMISSIONS)) {
      // Explicitly requires CHANGE_PERMISSIONS.
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasChangePermissionsFlag();
      }
      else {
        return hasSeeFlag() && hasChangePermissionsFlag();
      }
    }
    else if (op.equals(VFSOperation.SET_REDIRECT) ||
            op.equals(VFSOperation.REMOVE_REDIRECT) ||
            op.equals(VFSOperation.DELETE_FILE_SOFT_LINK) ||
            op.equals(VFSOperation.COPY) ||
            op.equals(VFSOperation.MOVE)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasManageFlag();
      }
      else {
        return hasSeeFlag() && hasManageFlag();
      }
    }
    else if (op.equals(VFSOperation.TAKE_OWNERSHIP)) {
      if (getACEType() == DENY) {
        return hasSeeFlag() || hasTakeOwnershipFlag();
      }
      else {
        return hasSeeFlag() && hasTakeOwnershipFlag();
      }
    }
    else {
      throw new VFSInternalError("Unknown VFSOperation");
    }
  }


  /**
   * Method to get the status of a permission flag as a boolean.
   *
   * @param permissionFlagConstant int
   * @return boolean
   */
  public boolean hasPermissionFlag(int permissionFlagConstant) {
    switch (permissionFlagConstant) {
      case SEE:
        return hasSeeFlag();
      case READ:
        return hasReadFlag();
      case WRITE:
        return hasWriteFlag();
      case DELETE:
        return hasDeleteFlag();
      case CREATE_FILE:
        return hasCreateFileFlag();
      case CREATE_DIRECTORY:
        return hasCreateDirFlag();
      case CHANGE_PERMISSIONS:
        return hasChangePermissionsFlag();
      case TAKE_OWNERSHIP:
        return hasTakeOwnershipFlag();
      case SHADOW:
        return hasShadowFlag();
      case MANAGE:
        return hasManageFlag();
      default:
        throw new IllegalArgumentException("No such permission flag constant");
    }
  }


  /**
   * Method to change the status of a permission flag.
   *
   * @param permissionFlagConstant int
   * @param flagValue boolean
   * @throws AccessDeniedException
   */
  public void setPermissionFlag(int permissionFlagConstant, boolean flagValue) throws
          AccessDeniedException {
    switch (permissionFlagConstant) {
      case SEE:
        setSeeFlag(flagValue);
        break;
      case READ:
        setReadFlag(flagValue);
        break;
      case WRITE:
        setWriteFlag(flagValue);
        break;
      case DELETE:
        setDeleteFlag(flagValue);
        break;
      case CREATE_FILE:
        setCreateFileFlag(flagValue);
        break;
      case CREATE_DIRECTORY:
        setCreateDirFlag(flagValue);
        break;
      case CHANGE_PERMISSIONS:
        setChangePermissionsFlag(flagValue);
        break;
      case TAKE_OWNERSHIP:
        setTakeOwnershipFlag(flagValue);
        break;
      case SHADOW:
        setShadowFlag(flagValue);
        break;
      case MANAGE:
        setManageFlag(flagValue);
        break;
      default:
        throw new IllegalArgumentException("No such permission flag constant");
    }
  }


  public boolean hasSeeFlag() {
    return flags[SEE];
  }


  public void setSeeFlag(boolean see) {
    flags[SEE] = see;
  }


  public boolean hasReadFlag() {
    return flags[READ];
  }


  public void setReadFlag(boolean read) {
    flags[READ] = read;
  }


  public boolean hasWriteFlag() {
    return flags[WRITE];
  }


  public void setWriteFlag(boolean write) {
    flags[WRITE] = write;
  }


  public boolean hasDeleteFlag() {
    return flags[DELETE];
  }


  public void setDeleteFlag(boolean delete) {
    flags[DELETE] = delete;
  }


  public boolean hasCreateFileFlag() {
    return flags[CREATE_FILE];
  }


  public void setCreateFileFlag(boolean createFile) {
    flags[CREATE_FILE] = createFile;
  }


  public boolean hasCreateDirFlag() {
    return flags[CREATE_DIRECTORY];
  }


  public void setCreateDirFlag(boolean createDir) {
    flags[CREATE_DIRECTORY] = createDir;
  }


  public boolean hasChangePermissionsFlag() {
    return flags[CHANGE_PERMISSIONS];
  }


  public void setChangePermissionsFlag(boolean changePermissions) {
    flags[CHANGE_PERMISSIONS] = changePermissions;
  }


  public boolean hasTakeOwnershipFlag() {
    return flags[TAKE_OWNERSHIP];
  }


  public void setTakeOwnershipFlag(boolean takeOwnership) throws AccessDeniedException {
    // isResourceOwner runs first and throws if no parent ACL is set, so this flag cannot be
    // changed on a detached ACE, even by an administrator.
    if (isResourceOwner() || SecurityUtils.isAdminUser()) {
      flags[TAKE_OWNERSHIP] = takeOwnership;
    }
    else {
      throw new AccessDeniedException(
              "Only resource owners and systems administrators may change this flag.");
    }
  }


  /**
   * Sets the take ownership flag without the usual access check.
   *
   * @param takeOwnership
   */

  void overrideTakeOwnershipFlag(boolean takeOwnership) {
    flags[TAKE_OWNERSHIP] = takeOwnership;
  }


  void clearTakeOwnershipFlag() {
    flags[TAKE_OWNERSHIP] = false;
  }


  public boolean hasShadowFlag() {
    return flags[SHADOW];
  }


  public void setShadowFlag(boolean shadow) {
    flags[SHADOW] = shadow;
  }


  /**
   * Method to see whether or not this ACE has the manage_resource permission
   * flag.
   *
   * @return true if the flag is set
   */
  public boolean hasManageFlag() {
    return flags[MANAGE];
  }


  /**
   * Method to set the manage resource flag.
   */

  public void setManageFlag(boolean manage) {
    flags[MANAGE] = manage;
  }


  /**
   * Overrides a method from class Object, might be useful if using
   * hash based collections such as a Hashtable
   */

  public int hashCode() {
    // Sums the same fields equals compares, keeping equal ACEs at equal hashes. For example, name
    // "a" (hash 97), principal type 1, ACE type 0 and level 2 give 23 + 97 + 1 + 0 + 2 = 123.
    int hashValue = 23;
    hashValue += getPrincipalName().hashCode();
    hashValue += getPrincipalType();
    hashValue += getACEType();
    hashValue += getInheritanceLevel();
    return hashValue;
  }


  /**
   *
   * @param obj Object
   * @throws ClassCastException if not an ACE object or sub-class of ACE
   * @return int, -1 if this is earlier in sort order than obj, 1 if later and 0
   * if equal.
   */

  public int compareTo(Object obj) {
    // Sort order: DENY before ALLOW, then lower inheritance level first (the file's own
    // entries before inherited ones), then USER before ROLE, then principal name. Flags
    // play no part, matching equals and hashCode.
    final int BEFORE = -1;
    final int EQUAL = 0;
    final int AFTER = 1;
    if (this == obj) {
      return EQUAL;
    }
    // A non-ACE argument throws ClassCastException here.
    ACE other = (ACE)obj;

    if (getACEType() == DENY && other.getACEType() == ALLOW) {
      return BEFORE;
    }
    if (getACEType() == ALLOW && other.getACEType() == DENY) {
      return AFTER;
    }
    if (getInheritanceLevel() < (other.getInheritanceLevel())) {
      return BEFORE;
    }
    else if (getInheritanceLevel() > (other.getInheritanceLevel())) {
      return AFTER;
    }
    else { // The 2 ACE's have equal inheritance levels
      if (getPrincipalType() == USER && other.getPrincipalType() == ROLE) {
        return BEFORE;
      }
      if (getPrincipalType() == ROLE && other.getPrincipalType() == USER) {
        return AFTER;
      }
      // Returns the raw String comparison, so the result can be any int, not only -1 or 1.
      int comparison = getPrincipalName().compareTo(other.getPrincipalName());
      if (comparison != 0) {
        return comparison;
      }
    }
    return EQUAL;
  }


  /**
   *
   * @param obj Object
   * @return true if the ACE's are the same.
   */

  public boolean equals(Object obj) {
    // Two ACEs with different flags but the same name, types and inheritance level are equal.
    if (!(obj instanceof ACE)) {
      return false;
    }
    ACE other = (ACE)obj;
    if (!getPrincipalName().equals(other.getPrincipalName())) {
      return false;
    }
    if (getACEType() != other.getACEType()) {
      return false;
    }
    if (getPrincipalType() != other.getPrincipalType()) {
      return false;
    }
    if (getInheritanceLevel() != other.getInheritanceLevel()) {
      return false;
    }
    return true;
  }


  public Object clone() {
    try {
      ACE clonedACE = (ACE) super.clone();
      // super.clone is shallow; the flags array is copied so that flag changes on the clone do not
      // reach this ACE. The parent ACL reference stays shared.
      clonedACE.flags = flags.clone();
      return clonedACE;
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }


  public String toString() {
    return VFSUtils.metadataToString(this);
  }


  public static void main(String[] args) {
    // No parent ACL is given; packing does not need one, but the take ownership flag could not be
    // set here.
    ACE ace = new ACE(null, "test_user", USER, ALLOW);
    ace.setReadFlag(true);
    ace.setManageFlag(true);
    ace.setWriteFlag(true);
    System.out.println("Sample ACE XML\n\n" + ace);
  }


  /**
   * Method to pack metadata into a Document.
   */

  public org.w3c.dom.Element pack(Document doc) {
    Element aceElement = doc.createElement(ACE_TAG);
    Attr attribute = doc.createAttribute(ACE_PRINCIPAL_ATTR);
    attribute.setValue(getPrincipalName());
    aceElement.setAttributeNode(attribute);
    attribute = doc.createAttribute(ACE_PRINCIPAL_TYPE_ATTR);
    attribute.setValue(PRINCIPAL_TYPE_STRINGS[getPrincipalType()]);
    aceElement.setAttributeNode(attribute);
    attribute = doc.createAttribute(ACE_TYPE_ATTR);
    attribute.setValue(ACE_TYPE_STRINGS[getACEType()]);
    aceElement.setAttributeNode(attribute);
    attribute = doc.createAttribute(ACE_INHERITED_ATTR);
    // Written as a decimal string, which unpack reads back with Integer.parseInt.
    attribute.setValue("" + getInheritanceLevel());
    aceElement.setAttributeNode(attribute);

    for (int permissionFlag = 0; permissionFlag < PERMISSION_STRINGS.length;
            permissionFlag++) {
      // Only set flags are written, each as an empty element named by its PERMISSION_STRINGS
      // entry; a missing element means false.
      if (flags[permissionFlag]) {
        Element flagElement = doc.createElement(PERMISSION_STRINGS[permissionFlag]);
        aceElement.appendChild(flagElement);
      }
    }
    return aceElement;
  }


  /**
   * Method to set the object state from a properly formatted DOM tree.
   * @param tree DOM element describing an ACE.
   */

  public void unpack(org.w3c.dom.Element tree) throws VFSMetadataParseException {
    String stringValue;

    if (! (tree != null && tree.getNodeName().equals(ACE_TAG))) {
      throw new VFSMetadataParseException("Error parsing ACE Node");
    }
    stringValue = tree.getAttribute(ACE_PRINCIPAL_ATTR);
    // DOM getAttribute returns an empty string for an absent attribute, so the length test is what
    // catches a missing principal.
    if (stringValue != null && stringValue.length() != 0) {
      setPrincipalName(stringValue);
    }
    else {
      throw new VFSMetadataParseException("No value for ACE attribute '" +
              ACE_PRINCIPAL_ATTR + "' found");
    }
    stringValue = tree.getAttribute(ACE_PRINCIPAL_TYPE_ATTR);
    int intValue = -1;
    // The matching array index becomes the type constant, the inverse of the lookup in pack.
    for (int i = 0; i < PRINCIPAL_TYPE_STRINGS.length; i++) {
      if (PRINCIPAL_TYPE_STRINGS[i].equals(stringValue)) {
        intValue = i;
        break;
      }
    }
    if (intValue < 0) {
      throw new VFSMetadataParseException("No legal value for ACE attribute '" +
              ACE_PRINCIPAL_TYPE_ATTR + "' found");
    }
    setPrincipalType(intValue);
    stringValue = tree.getAttribute(ACE_TYPE_ATTR);
    intValue = -1;
    for (int i = 0; i < ACE_TYPE_STRINGS.length; i++) {
      if (ACE_TYPE_STRINGS[i].equals(stringValue)) {
        intValue = i;
        break;
      }
    }
    if (intValue < 0) {
      throw new VFSMetadataParseException("No value for ACE attribute '" + ACE_TYPE_ATTR +
              "' found");
    }
    setACEType(intValue);
    stringValue = tree.getAttribute(ACE_INHERITED_ATTR);
    if (stringValue != null && stringValue.length() != 0) {
      // A non-numeric value throws NumberFormatException and a negative one
      // IllegalArgumentException, not VFSMetadataParseException.
      setInheritanceLevel(Integer.parseInt(stringValue));
    }
    else {
      throw new VFSMetadataParseException("No value for ACE attribute '" +
              ACE_INHERITED_ATTR + "' found");
    }
    // Unpack the flags
    for (int permissionType = 0; permissionType < flags.length; permissionType++) {
      // getElementsByTagName searches all descendants, not only direct children, so a flag element
      // nested at any depth still counts.
      NodeList permissionItem = tree.getElementsByTagName(
              PERMISSION_STRINGS[permissionType]);
      boolean hasPermissionElement = (permissionItem.getLength() > 0);
      // Every flag is overwritten, so flags set before unpack do not survive unless the tree lists
      // them.
      flags[permissionType] = hasPermissionElement;
    }
  }
}
