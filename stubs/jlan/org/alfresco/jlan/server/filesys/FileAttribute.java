// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

/** File attribute bits. */
public class FileAttribute {
	public static final int ReadOnly = 0x01;
	public static final int Directory = 0x10;
}
