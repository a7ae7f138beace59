/*
 * Spring calls setApplicationContext when it creates this bean, and the context is forwarded to
 * FileCenterDiskDriver's static setter.
 */
package com.alnerex.fileCenter.fs.jlan;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DiskDriverContextExporter implements ApplicationContextAware {

	public void setApplicationContext(ApplicationContext applicationContext) {
		FileCenterDiskDriver.setApplicationContext(applicationContext);
	}
}
