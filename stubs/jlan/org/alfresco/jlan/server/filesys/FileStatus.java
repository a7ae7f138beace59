// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

/** Answers of DiskInterface.fileExists. */
public class FileStatus {
	public static final int NotExist = 0;
	public static final int FileExists = 1;
	public static final int DirectoryExists = 2;
}
