// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

/** The state of a folder search, read entry by entry. */
public abstract class SearchContext {
	public abstract boolean hasMoreFiles();

	public abstract boolean nextFileInfo(FileInfo info);

	public abstract boolean restartAt(int resumeId);

	public abstract boolean restartAt(FileInfo info);
}
