// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

import java.io.FileNotFoundException;

public class PathNotFoundException extends FileNotFoundException {
	private static final long serialVersionUID = 1L;

	public PathNotFoundException(String path) {
		super(path);
	}
}
