// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.locking;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.TreeConnection;

public interface FileLockingInterface {
	LockManager getLockManager(SrvSession sess, TreeConnection tree);
}
