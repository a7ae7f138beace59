// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

public class FileStatus {
	public static final int NotExist = 0;
	public static final int FileExists = 1;
	public static final int DirectoryExists = 2;
}
