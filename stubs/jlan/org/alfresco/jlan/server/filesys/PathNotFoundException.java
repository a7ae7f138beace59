// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

import java.io.FileNotFoundException;

public class PathNotFoundException extends FileNotFoundException {
	private static final long serialVersionUID = 1L;

	public PathNotFoundException(String path) {
		super(path);
	}
}
