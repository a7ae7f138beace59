// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.server.core;

public class DeviceContext {
	public DeviceContext(String deviceName) {
	}
}
