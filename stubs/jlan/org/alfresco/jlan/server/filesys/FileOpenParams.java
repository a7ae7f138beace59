// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

/** What a client asks for when it opens or creates a file: its path and the access. */
public class FileOpenParams {
	private final String path;
	private final int access;

	public FileOpenParams(String path, int access) {
		this.path = path;
		this.access = access;
	}

	public String getPath() {
		return path;
	}

	public boolean isReadOnlyAccess() {
		return access == NetworkFile.READONLY;
	}

	public boolean isReadWriteAccess() {
		return access == NetworkFile.READWRITE;
	}

	public boolean isWriteOnlyAccess() {
		return access == NetworkFile.WRITEONLY;
	}
}
