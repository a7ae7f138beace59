// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.core;

public class DeviceContextException extends Exception {
	private static final long serialVersionUID = 1L;
}
