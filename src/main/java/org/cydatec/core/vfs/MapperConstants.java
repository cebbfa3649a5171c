package org.cydatec.core.vfs;

/**
 * Stores constant values used by different mapper classes
 */
public interface MapperConstants{
	/**
	 * Space markers are written in brackets; USERSPACE_ROOT_PATH_NAME is a plain dot-prefixed
	 * name.
	 */
	public static final String COMMONSPACE = "[common]";
	public static final String USERSPACE = "[user]";		
	public static final String USERSPACE_ROOT = "[users]";
	
	public static final String USERSPACE_ROOT_PATH_NAME = ".bod-users";

}
