// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

import java.io.IOException;

public class FileExistsException extends IOException {
	private static final long serialVersionUID = 1L;

	public FileExistsException(String msg) {
		super(msg);
	}
}
