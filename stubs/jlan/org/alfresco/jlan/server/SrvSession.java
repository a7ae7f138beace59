// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server;

public class SrvSession {
}
