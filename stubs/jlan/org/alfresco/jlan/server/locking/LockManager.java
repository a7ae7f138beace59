// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.locking;

/** Keeps the byte-range locks of open files. */
public interface LockManager {
}
