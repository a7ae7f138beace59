// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.core;

/** The context of a shared device. */
public class DeviceContext {
	public DeviceContext(String deviceName) {
	}
}
