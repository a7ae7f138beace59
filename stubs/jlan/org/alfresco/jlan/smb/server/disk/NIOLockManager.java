// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.smb.server.disk;

import org.alfresco.jlan.server.locking.LockManager;

public class NIOLockManager implements LockManager {
}
