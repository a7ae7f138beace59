// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

public class TreeConnection {
}
