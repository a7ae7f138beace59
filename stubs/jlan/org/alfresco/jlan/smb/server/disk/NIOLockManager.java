// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.smb.server.disk;

import org.alfresco.jlan.server.locking.LockManager;

/** Locks of files on disk; this stand-in keeps none. */
public class NIOLockManager implements LockManager {
}
