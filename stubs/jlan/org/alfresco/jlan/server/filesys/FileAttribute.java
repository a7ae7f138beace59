// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

public class FileAttribute {
	public static final int ReadOnly = 0x01;
	public static final int Directory = 0x10;
}
