// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

public class FileOpenParams {
	private final String path;
	private final int access;

	/**
	 * JLAN's FileOpenParams is built from many more request details than this path and single
	 * access code.
	 */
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
