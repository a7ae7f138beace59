// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

import java.io.IOException;

public class FileExistsException extends IOException {
	private static final long serialVersionUID = 1L;

	public FileExistsException(String msg) {
		super(msg);
	}
}
