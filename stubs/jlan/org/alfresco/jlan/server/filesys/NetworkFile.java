// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

import java.io.IOException;

public abstract class NetworkFile {
	public static final int READONLY = 0;
	public static final int WRITEONLY = 1;
	public static final int READWRITE = 2;

	private String fullName;
	private int grantedAccess;
	private int attributes;
	private boolean deleteOnClose;
	protected int writeCount;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setGrantedAccess(int grantedAccess) {
		this.grantedAccess = grantedAccess;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	public boolean isDirectory() {
		return (attributes & FileAttribute.Directory) != 0;
	}

	/**
	 * This stub has no setter for the flag, so it is always false, whereas JLAN's NetworkFile has
	 * setDeleteOnClose.
	 */
	public boolean hasDeleteOnClose() {
		return deleteOnClose;
	}

	public int getWriteCount() {
		return writeCount;
	}

	public abstract long getFileSize();

	public abstract int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

	public abstract void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

	public abstract long seekFile(long pos, int typ) throws IOException;

	public abstract void truncateFile(long siz) throws IOException;

	public abstract void flushFile() throws IOException;

	public abstract void closeFile() throws IOException;
}
