// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.filesys;

import org.alfresco.jlan.server.core.DeviceContext;

public class DiskDeviceContext extends DeviceContext {
	public DiskDeviceContext(String deviceName) {
		super(deviceName);
	}
}
