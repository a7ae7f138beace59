// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.core.DeviceContext;
import org.alfresco.jlan.server.core.DeviceContextException;
import org.springframework.extensions.config.ConfigElement;

public interface DiskInterface {
	void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

	void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException;

	void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException;

	int fileExists(SrvSession sess, TreeConnection tree, String name);

	void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException;

	FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException;

	boolean isReadOnly(SrvSession sess, DeviceContext ctx) throws IOException;

	NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException;

	int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException;

	void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException;

	long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ) throws IOException;

	void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info) throws IOException;

	SearchContext startSearch(SrvSession sess, TreeConnection tree, String name, int attrib) throws FileNotFoundException;

	void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz) throws IOException;

	int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz, long fileoff) throws IOException;

	DeviceContext createContext(String shareName, ConfigElement args) throws DeviceContextException;

	void treeOpened(SrvSession sess, TreeConnection tree);

	void treeClosed(SrvSession sess, TreeConnection tree);
}
