// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.core;

/** The context of a shared device. */
public class DeviceContext {
	private final String deviceName;

	public DeviceContext(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
