/*
 * Serves the node tree as a JLAN disk share. getNode resolves incoming backslash paths of the form
 * \token\nodeId\rest into nodes from NodeService, checking either a web session's personal space
 * or the token's permissions, and the writeable flag it sets drives every access check. File
 * contents live in local files from FileStoreService and are read and written through
 * NIOJavaNetworkFile handles; closeFile writes the new size back to the node.
 * setApplicationContext must run before any instance is built, because the constructor looks up
 * both services from it.
 */
package com.alnerex.fileCenter.fs.jlan;

import com.alnerex.fileCenter.ex.NodeExistsException;
import com.alnerex.fileCenter.fs.webdav.WebdavSessionContext;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.NodeImpl;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.service.FileStoreService;
import com.alnerex.fileCenter.service.NodeService;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.core.DeviceContext;
import org.alfresco.jlan.server.core.DeviceContextException;
import org.alfresco.jlan.server.filesys.AccessDeniedException;
import org.alfresco.jlan.server.filesys.DiskDeviceContext;
import org.alfresco.jlan.server.filesys.DiskInterface;
import org.alfresco.jlan.server.filesys.FileAttribute;
import org.alfresco.jlan.server.filesys.FileExistsException;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.FileStatus;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.PathNotFoundException;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.alfresco.jlan.server.filesys.TreeConnection;
import org.alfresco.jlan.server.locking.FileLockingInterface;
import org.alfresco.jlan.server.locking.LockManager;
import org.alfresco.jlan.smb.server.disk.NIOJavaNetworkFile;
import org.alfresco.jlan.smb.server.disk.NIOLockManager;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.extensions.config.ConfigElement;
import org.springframework.util.FileCopyUtils;

public class FileCenterDiskDriver implements DiskInterface, FileLockingInterface {

	private static final char DOS_SEPERATOR = '\\';

	// Lock manager
	private static LockManager _lockManager = new NIOLockManager();

	/**
	 * Must be set through setApplicationContext before any driver is constructed, because the
	 * constructor dereferences it.
	 */
	private static ApplicationContext applicationContext;

	private NodeService nodeService;

	private FileStoreService fileService;

	/**
	 * Set once at class load and shared by every synthetic node from newNode, so those entries
	 * report the same modify time.
	 */
	protected static Date GLOBAL_UPDATEDATE = new java.util.Date();

	public static void setApplicationContext(ApplicationContext applicationContext) {
		FileCenterDiskDriver.applicationContext = applicationContext;
	}

	/**
	 * Fetches the beans named nodeService and fileService; the setters can replace them
	 * afterwards.
	 */
	public FileCenterDiskDriver() {
		this.nodeService = (NodeService) applicationContext.getBean("nodeService");
		this.fileService = (FileStoreService) applicationContext.getBean("fileService");
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setFileService(FileStoreService fileService) {
		this.fileService = fileService;
	}

	@Override
	public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
		file.closeFile();
		Node node = this.getNode(file.getFullName());
		if (file.getWriteCount() > 0) {

			if (node instanceof File) {
				((File) node).setSize(file.getFileSize());
			}
			nodeService.save(node);
		}

		// Check if the file is marked for delete
		if (file.hasDeleteOnClose()) {

			// Check if the file is a directory

			if (file.isDirectory())
				deleteDirectory(sess, tree, file.getFullName());
			else
				deleteFile(sess, tree, file.getFullName());
		}
	}

	@Override
	public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
		String name = params.getPath();
		// The search starts at length-2 so that a trailing separator is not taken as the split.
		// For \tok\5\docs\new the last separator is at 11, so splitPos is 12, the parent path is
		// \tok\5\docs\ and the new name is new.
		int splitPos = name.lastIndexOf(DOS_SEPERATOR, name.length() - 2) + 1;
		try {
			Node parent = this.getNode(name.substring(0, splitPos));
			if (!parent.isWriteable())
				throw new AccessDeniedException("no write ermission");
			// A name clash raises NodeExistsException, which the client sees as
			// FileExistsException.
			nodeService.createNode(parent.getId(), name.substring(splitPos));
		} catch (NodeExistsException e) {
			throw new FileExistsException("create directory, path exists " + name.substring(splitPos));
		}
	}

	@Override
	public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
		String name = params.getPath();
		int splitPos = name.lastIndexOf(DOS_SEPERATOR, name.length() - 2) + 1;
		try {
			Node parent = getNode(name.substring(0, splitPos));
			if (!parent.isWriteable())
				throw new AccessDeniedException("no write ermission");
			// Builds an unsaved File node under the parent. It then asks the file service for the
			// backing file, creates or empties that file on disk, and saves the node.
			File node = new File();
			node.setName(name.substring(splitPos));
			node.setParentId(parent.getId());

			java.io.File file = fileService.getFile(node);
			FileWriter newFile = new FileWriter(file, false);
			newFile.close();
			nodeService.save(node);
			// The handle carries the full path so that closeFile can find the node again and store
			// its size.
			NIOJavaNetworkFile netFile = new NIOJavaNetworkFile(file, name);
			netFile.setGrantedAccess(NetworkFile.READWRITE);
			netFile.setFullName(name);
			return netFile;
		} catch (NodeExistsException e) {
			throw new FileExistsException("create file, name exists " + name.substring(splitPos));
		}
	}

	@Override
	public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException {
		// Directories are removed exactly like files, by node id.
		deleteFile(sess, tree, dir);
	}

	@Override
	public void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException {
		Node node = getNode(name);
		if (!node.isWriteable()) {
			throw new AccessDeniedException("no write ermission");
		}
		nodeService.remove(node.getId());
	}

	@Override
	public int fileExists(SrvSession sess, TreeConnection tree, String name) {
		try {
			Node node = getNode(name);
			// Any resolvable node that is not a File, including synthetic nodes from newNode,
			// counts as a directory. A resolution failure means NotExist.
			return (node instanceof File) ? FileStatus.FileExists : FileStatus.DirectoryExists;
		} catch (IOException e) {
			return FileStatus.NotExist;
		}
	}

	@Override
	public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
		file.flushFile();
	}

	@Override
	public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException {
		FileInfo finfo = new FileInfo();
		try {
			Node node = getNode(name);
			return nodeToFileInfo(node, finfo);
		} catch (IOException e) {
			// An unresolvable path yields null rather than an exception.
			return null;
		}
	}

	@Override
	public boolean isReadOnly(SrvSession sess, DeviceContext ctx) throws IOException {
		// The share itself is never read-only. Read-only nodes are flagged per entry through
		// nodeToFileInfo and refused per operation.
		return false;
	}

	@Override
	public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
		Node node = getNode(params.getPath());
		// A non-writeable node can still be opened, but only for read-only access.
		if (!node.isWriteable()) {
			if (params.isReadWriteAccess() || params.isWriteOnlyAccess())
				throw new AccessDeniedException("File " + node.getName() + " is read-only");
		}
		if (!(node instanceof File)) {
			// Directories get a placeholder handle on the working directory, marked with the
			// Directory attribute, so no real file is opened.
			NetworkFile netFile = new NIOJavaNetworkFile(new java.io.File("."), params.getPath());
			netFile.setAttributes(FileAttribute.Directory);
			netFile.setGrantedAccess(params.isReadOnlyAccess() ? NetworkFile.READONLY : NetworkFile.READWRITE);
			netFile.setFullName(params.getPath());
			return netFile;
		}
		File file = (File) node;
		java.io.File srcFile = fileService.getFile(file);
		if (fileService.hasLinkFile(file)) { // linked file: work on a fresh copy
			// The store URL is cleared before the second getFile call, and the file from that call
			// receives the copy. The node is saved and the handle opens the copy, leaving the
			// source file as it was.
			file.setStoreUrl(null);
			java.io.File copyedFile = fileService.getFile(file);
			FileCopyUtils.copy(srcFile, copyedFile);
			nodeService.save(file);
			return new NIOJavaNetworkFile(copyedFile, params.getPath());
		}
		return new NIOJavaNetworkFile(srcFile, params.getPath());
	}

	@Override
	public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz, long filePos) throws IOException {
		if (file.isDirectory())
			throw new AccessDeniedException();

		int rdlen = file.readFile(buf, siz, bufPos, filePos);
		// The client sees end of file as zero bytes read.
		if (rdlen == -1)
			rdlen = 0;

		return rdlen;
	}

	@Override
	public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException {
		Node src = getNode(oldName);
		// newName is split like a create path. target is the destination parent node, and both it
		// and the source must be writeable.
		int splitPos = newName.lastIndexOf(DOS_SEPERATOR, newName.length() - 2) + 1;
		String fName = newName.substring(splitPos);
		String path = newName.substring(0, splitPos);
		Node target = getNode(path);
		if (!src.isWriteable() || !target.isWriteable())
			throw new AccessDeniedException("no write ermission");
		try {
			// When the parent is the same, this is a plain rename. Otherwise the name is changed
			// first if it differs, and then the node is moved under target; a clash at either step
			// becomes FileExistsException.
			if (src.getParentId().equals(target.getId())) {
				src.setName(fName);
				nodeService.save(src);
			} else {
				if (!src.getName().equals(fName)) {
					src.setName(fName);
					nodeService.save(src);
				}
				nodeService.move(new Integer[] { src.getId() }, target.getId(), true);
			}
		} catch (NodeExistsException e) {
			throw new FileExistsException("Rename file, path exists " + newName);
		}
	}

	@Override
	public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ) throws IOException {
		return file.seekFile(pos, typ);
	}

	/**
	 * Attribute and time changes from the client are ignored.
	 */
	@Override
	public void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info) throws IOException {

	}

	@Override
	public SearchContext startSearch(SrvSession sess, TreeConnection tree, String name, int attrib) throws FileNotFoundException {
		// The last path component is the search pattern, and the part before it names the
		// directory.
		int splitPos = name.lastIndexOf(DOS_SEPERATOR, name.length() - 2) + 1;
		String fName = name.substring(splitPos);
		List<Node> nodes;
		try {
			Node node = getNode(name.substring(0, splitPos));
			if (node == null)
				throw new IOException();
			if (fName.indexOf('*') > -1) {
				// "*" and "*.*" list every child. Other patterns containing * are rewritten with *
				// as % and ? as _, so rep*.d?c becomes rep%.d_c.
				if ("*".equals(fName) || "*.*".equals(fName)) {
					nodes = nodeService.getChildNodes(node.getId());
				} else {
					nodes = nodeService.search(node.getId(), StringUtils.replace(StringUtils.replace(fName, "*", "%"), "?", "_"));
				}
			} else {
				// Without a * the name is looked up directly. A directory node with no id gives an
				// empty result.
				nodes = node.getId() == null ? Collections.<Node> emptyList() : Collections.singletonList(nodeService.getChildNode(node.getId(), fName));
			}
			if (node.isWriteable()) {
				for (Node n : nodes) {
					// entries of a writeable directory are reported as writeable
					((NodeImpl) n).setWriteable(true);
				}
			}
		} catch (Exception e) {
			// Any failure, including an unresolved directory, is reported as FileNotFoundException
			// naming the pattern.
			throw new java.io.FileNotFoundException("search file, not found " + fName);
		}
		FileCenterSearchContext sc = new FileCenterSearchContext();
		sc.initSearch(nodes.iterator());
		return sc;
	}

	/**
	 * Walks a node list computed up front. It cannot resume, so getResumeId gives -1 and both
	 * restartAt calls refuse.
	 */
	class FileCenterSearchContext extends SearchContext {
		private Iterator<Node> it;

		public void initSearch(Iterator<Node> i) {
			this.it = i;
		}

		public int getResumeId() {
			return -1;
		}

		public boolean hasMoreFiles() {
			return it.hasNext();
		}

		public boolean nextFileInfo(FileInfo finfo) {
			if (this.hasMoreFiles()) {
				nodeToFileInfo(it.next(), finfo);
				return true;
			}
			return false;
		}

		public String nextFileName() {
			// Advances the same iterator as nextFileInfo, so mixing the two skips entries; past
			// the end, next() throws NoSuchElementException.
			return it.next().getName();
		}

		@Override
		public boolean restartAt(int stateId) {
			return false;
		}

		@Override
		public boolean restartAt(FileInfo resumeInfo) {
			return false;
		}
	};

	@Override
	public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz) throws IOException {
		// Update the file size
		file.truncateFile(siz);

		// Flush the file
		file.flushFile();
	}

	@Override
	public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz, long fileoff) throws IOException {
		if (file.isDirectory())
			throw new AccessDeniedException();

		file.writeFile(buf, siz, bufoff, fileoff);
		// Reports the full requested size as written.
		return siz;
	}

	@Override
	public DeviceContext createContext(String shareName, ConfigElement args) throws DeviceContextException {
		// Every share gets the same fileCenter context, whatever its name or configuration.
		return new DiskDeviceContext("fileCenter");
	}

	@Override
	public void treeOpened(SrvSession sess, TreeConnection tree) {

	}

	@Override
	public void treeClosed(SrvSession sess, TreeConnection tree) {

	}

	@Override
	public LockManager getLockManager(SrvSession sess, TreeConnection tree) {
		// One static NIOLockManager serves all driver instances and sessions.
		return _lockManager;
	}

	/**
	 * For \tok\12\docs\a.txt the separators at 4 and 7 give token tok, nid 12 and path
	 * \docs\a.txt, while \tok\12 gives an empty path. A path with a single component, such as \ or
	 * \abc, becomes a synthetic node named fileCenter or abc.
	 */
	protected Node getNode(String name) throws java.io.IOException {
		int firstSplitPos = name.indexOf(DOS_SEPERATOR, 1);
		if (firstSplitPos == -1) {
			String token = name.substring(1);
			return newNode(StringUtils.isEmpty(token) ? "fileCenter" : token);
		}
		int secondSplitPos = name.indexOf(DOS_SEPERATOR, firstSplitPos + 1);
		if (secondSplitPos == -1) {
			secondSplitPos = name.length();
		}
		String token = name.substring(1, firstSplitPos);
		String nid = name.substring(firstSplitPos + 1, secondSplitPos);
		String path = name.substring(secondSplitPos);
		try {
			HttpSession session = WebdavSessionContext.getInstance().getSession(token);
			Node node = null;
			// A web session registered under the token takes precedence. The path is then resolved
			// inside that session's personal space, and the node is made writeable.
			if (session != null) {
				PersonalSpace space = (PersonalSpace) session.getAttribute("com.alnerex.fileCenter.personalSpace");
				node = nodeService.getNode(space.getId(), path);
				if (node instanceof PersonalSpace) {
					// The personal space root is shown under its id.
					node.setName(space.getId().toString());
				}
				((NodeImpl) node).setWriteable(true);
				return node;
			}
			try {
				// Otherwise nid is the starting node id. A non-numeric nid leaves node null and
				// ends in PathNotFoundException.
				node = nodeService.getNode(Integer.parseInt(nid), path);
			} catch (NumberFormatException e) {
			}
			// The token must hold permission on the node, and the token also decides the writeable
			// flag.
			if (node != null && nodeService.hasPermission(token, node.getId())) {
				((NodeImpl) node).setWriteable(nodeService.isWriteable(token));
				return node;
			}
		} catch (Exception e) {
		}
		// Every failure, including the exceptions swallowed above, surfaces as
		// PathNotFoundException for the full name.
		throw new PathNotFoundException(name);
	}

	/**
	 * Builds a node not backed by storage, writeable and stamped with the shared date. Because it
	 * is not a File, it is listed as a directory.
	 */
	protected static Node newNode(String name) {
		NodeImpl n = new NodeImpl();
		n.setWriteable(true);
		n.setName(name);
		n.setUpdateTime(GLOBAL_UPDATEDATE);
		return n;
	}

	private static FileInfo nodeToFileInfo(Node node, FileInfo finfo) {
		// Non-writeable nodes carry ReadOnly. Non-files add Directory and use file type 2, while
		// files use type 1.
		int fattr = node.isWriteable() ? 0 : FileAttribute.ReadOnly;
		if (node instanceof File) {
			long flen = ((File) node).getSize();
			finfo.setSize(flen);
			// Rounds up to a 512-byte block above the size: 1000 gives 1024, 1024 gives 1536, and
			// 0 gives 512.
			finfo.setAllocationSize((flen + 512L) & (~511L));
			finfo.setFileType(1);
		} else {
			fattr += FileAttribute.Directory;
			finfo.setFileType(2);
		}
		finfo.setFileName(node.getName());
		finfo.setFileAttributes(fattr);
		finfo.setFileId(node.hashCode());

		// One update time serves as the modify, creation and change time, so every node needs a
		// non-null update time.
		long fdate = node.getUpdateTime().getTime();
		finfo.setModifyDateTime(fdate);
		finfo.setCreationDateTime(fdate);
		finfo.setChangeDateTime(fdate);

		return finfo;
	}

}
