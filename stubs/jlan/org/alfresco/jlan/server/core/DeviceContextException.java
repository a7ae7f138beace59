// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.core;

public class DeviceContextException extends Exception {
	private static final long serialVersionUID = 1L;
}
