// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

public abstract class SearchContext {
	public abstract boolean hasMoreFiles();

	public abstract boolean nextFileInfo(FileInfo info);

	public abstract boolean restartAt(int resumeId);

	public abstract boolean restartAt(FileInfo info);
}
