// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.locking;

import org.alfresco.jlan.server.SrvSession;
import org.alfresco.jlan.server.filesys.TreeConnection;

public interface FileLockingInterface {
	LockManager getLockManager(SrvSession sess, TreeConnection tree);
}
