// Stand-in for the JLAN CIFS server class of this name (not on any registry here): only what FileCenterDiskDriver uses.
package org.alfresco.jlan.server.filesys;

import org.alfresco.jlan.server.core.DeviceContext;

public class DiskDeviceContext extends DeviceContext {
	public DiskDeviceContext(String deviceName) {
		super(deviceName);
	}
}
