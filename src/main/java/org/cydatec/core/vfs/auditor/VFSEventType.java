/*
 * Defines a fixed set of VFS operation kinds as shared constant instances, each pairing an integer
 * ID with a lowercase name. VFSEventSupport uses these instances as HashMap keys to keep a
 * separate listener list per type, and each VFSEvent stores one of them. Because of that keying,
 * equality and hashing matter, and both depend on the ID alone. The name serves only for display
 * through getName and toString.
 */
package org.cydatec.core.vfs.auditor;

/**
 * A type safe way of specifying VFSEvent type
 */
public class VFSEventType{

  /**
   * These IDs alone decide equals and hashCode, so each constant needs its own value; they
   * currently run from 0 to 15 with no gaps.
   */
  private static final int ID_FILE_READ = 0;
  private static final int ID_FILE_CREATED = 1;
  private static final int ID_FILE_MODIFIED = 2;
  private static final int ID_FILE_DELETED = 3;
  private static final int ID_DIRECTORY_CREATED = 4;
  private static final int ID_DIRECTORY_DELETED = 5;
  private static final int ID_DIR_REDIRECT_ADDED = 6;
  private static final int ID_DIR_REDIRECT_MODIFIED = 7;
  private static final int ID_DIR_REDIRECT_REMOVED = 8;
  private static final int ID_FILE_SOFT_LINK_CREATED = 9;
  private static final int ID_FILE_SOFT_LINK_MODIFIED = 10;
  private static final int ID_FILE_SOFT_LINK_DELETED = 11;
  private static final int ID_RESOURCE_OWNERSHIP_CHANGE = 12;
  private static final int ID_PERMISSIONS_CHANGE = 13;
  private static final int ID_RESOURCE_MOVED = 14;
  private static final int ID_RESOURCE_COPIED = 15;

  /**
   * Names returned by getName and toString; they appear in VFSEvent.toString and take no part in
   * equality.
   */
  private static final String STRING_FILE_READ = "file_read";
  private static final String STRING_FILE_CREATED = "file_created";
  private static final String STRING_FILE_MODIFIED = "file_modified";
  private static final String STRING_FILE_DELETED = "file_deleted";
  private static final String STRING_DIRECTORY_CREATED = "directory_created";
  private static final String STRING_DIRECTORY_DELETED = "directory_deleted";
  private static final String STRING_DIR_REDIRECT_ADDED = "directory_redirect_added";
  private static final String STRING_DIR_REDIRECT_MODIFIED = "directory_redirect_modified";
  private static final String STRING_DIR_REDIRECT_REMOVED = "directory_redirect_removed";
  private static final String STRING_FILE_SOFT_LINK_CREATED = "file_soft_link_created";
  private static final String STRING_FILE_SOFT_LINK_MODIFIED = "file_soft_link_modified";
  private static final String STRING_FILE_SOFT_LINK_DELETED = "file_soft_link_deleted";
  private static final String STRING_RESOURCE_OWNERSHIP_CHANGE = "resource_ownership_change";
  private static final String STRING_PERMISSIONS_CHANGE = "permissions_change";
  private static final String STRING_RESOURCE_MOVED = "resource_moved";
  private static final String STRING_RESOURCE_COPIED = "resource_copied";


  //The VFSEventType flyweights - When adding types please increment the 'ID'
  public static final VFSEventType FILE_READ_EVENT = new VFSEventType(ID_FILE_READ, STRING_FILE_READ);
  /**
   * Equality goes by ID only, so two constants given the same ID would count as one type and share
   * a single listener list in VFSEventSupport.
   */
  public static final VFSEventType FILE_CREATED_EVENT = new VFSEventType(ID_FILE_CREATED, STRING_FILE_CREATED);
  public static final VFSEventType FILE_MODIFIED_EVENT = new VFSEventType(ID_FILE_MODIFIED, STRING_FILE_MODIFIED);
  public static final VFSEventType FILE_DELETED_EVENT = new VFSEventType(ID_FILE_DELETED, STRING_FILE_DELETED);
  public static final VFSEventType DIRECTORY_CREATED_EVENT = new VFSEventType(ID_DIRECTORY_CREATED, STRING_DIRECTORY_CREATED);
  public static final VFSEventType DIRECTORY_DELETED_EVENT = new VFSEventType(ID_DIRECTORY_DELETED, STRING_DIRECTORY_DELETED);
  public static final VFSEventType DIR_REDIRECT_ADDED_EVENT = new VFSEventType(ID_DIR_REDIRECT_ADDED, STRING_DIR_REDIRECT_ADDED);
  public static final VFSEventType DIR_REDIRECT_MODIFIED_EVENT = new VFSEventType(ID_DIR_REDIRECT_MODIFIED, STRING_DIR_REDIRECT_MODIFIED);
  public static final VFSEventType DIR_REDIRECT_REMOVED_EVENT = new VFSEventType(ID_DIR_REDIRECT_REMOVED, STRING_DIR_REDIRECT_REMOVED);
  public static final VFSEventType FILE_SOFT_LINK_CREATED_EVENT = new VFSEventType(ID_FILE_SOFT_LINK_CREATED, STRING_FILE_SOFT_LINK_CREATED);
  public static final VFSEventType FILE_SOFT_LINK_MODIFIED_EVENT = new VFSEventType(ID_FILE_SOFT_LINK_MODIFIED, STRING_FILE_SOFT_LINK_MODIFIED);
  public static final VFSEventType FILE_SOFT_LINK_DELETED_EVENT = new VFSEventType(ID_FILE_SOFT_LINK_DELETED, STRING_FILE_SOFT_LINK_DELETED);
  public static final VFSEventType RESOURCE_OWNERSHIP_CHANGE_EVENT = new VFSEventType(ID_RESOURCE_OWNERSHIP_CHANGE, STRING_RESOURCE_OWNERSHIP_CHANGE);
  public static final VFSEventType PERMISSIONS_CHANGE_EVENT = new VFSEventType(ID_PERMISSIONS_CHANGE, STRING_PERMISSIONS_CHANGE);
  public static final VFSEventType RESOURCE_MOVED_EVENT = new VFSEventType(ID_RESOURCE_MOVED, STRING_RESOURCE_MOVED);
  public static final VFSEventType RESOURCE_COPIED_EVENT = new VFSEventType(ID_RESOURCE_COPIED, STRING_RESOURCE_COPIED);

  /**
   * Both fields are final, so a type never changes its identity after construction, which keeps it
   * stable as a HashMap key.
   */
  private final int eventID;
  private final String description;

  /**
   * Public, so callers can define types beyond these constants; one built with an existing ID
   * equals that constant whatever its description, and it selects the same per-type listeners.
   */
  public VFSEventType(int eventID, String description) {
    this.eventID = eventID;
    this.description = description;
  }

  public String getName() {
    return description;
  }

  //define the hash code
  @Override
  public int hashCode() {
    // Consistent with equals because both use only eventID; for example FILE_MODIFIED_EVENT with
    // ID 2 hashes to 25, and distinct IDs give distinct hash codes.
    return 23 + eventID;
  }

  //define the equals method
  @Override
  public boolean equals(Object obj) {
    // The instanceof test also returns false for null, and an instance of a subclass with the same
    // ID counts as equal.
    if(!(obj instanceof VFSEventType)) {
      return false;
    }

    VFSEventType other = (VFSEventType) obj;
    return eventID == other.eventID;
  }

  @Override
  public String toString() {
    // Returns the description, for example file_read for FILE_READ_EVENT, which VFSEvent.toString
    // prints after EVENT TYPE.
    return getName();
  }

}
