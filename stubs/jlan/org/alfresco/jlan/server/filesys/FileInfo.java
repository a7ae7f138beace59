// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

/**
 * Only the name and size can be read back in this stub, whereas JLAN's FileInfo also has getters
 * for its attributes, times, ids and allocation size.
 */
public class FileInfo {
	private String fileName;
	private long size;
	private long allocationSize;
	private int fileType;
	private int fileAttributes;
	private int fileId;
	private long modifyDateTime;
	private long creationDateTime;
	private long changeDateTime;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setAllocationSize(long allocationSize) {
		this.allocationSize = allocationSize;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setFileAttributes(int fileAttributes) {
		this.fileAttributes = fileAttributes;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public void setModifyDateTime(long modifyDateTime) {
		this.modifyDateTime = modifyDateTime;
	}

	public void setCreationDateTime(long creationDateTime) {
		this.creationDateTime = creationDateTime;
	}

	public void setChangeDateTime(long changeDateTime) {
		this.changeDateTime = changeDateTime;
	}
}
