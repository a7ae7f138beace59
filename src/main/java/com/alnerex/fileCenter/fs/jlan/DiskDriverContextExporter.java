package com.alnerex.fileCenter.fs.jlan;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands the root application context to FileCenterDiskDriver, which the CIFS server creates with
 * its no-argument constructor.
 */
public class DiskDriverContextExporter implements ApplicationContextAware {

	public void setApplicationContext(ApplicationContext applicationContext) {
		FileCenterDiskDriver.setApplicationContext(applicationContext);
	}
}
