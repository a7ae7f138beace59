/*
 * When a written content stream closes, records the final byte count on the file node and adds it
 * to store usage under that file's StoreUrl.
 */
package com.alnerex.fileCenter.file.impl;

import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.file.FileStreamListener;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.service.FileStoreService;

public class WriteStreamListener implements FileStreamListener {
	private final FileStoreService fileService;
	private final File file;

	public WriteStreamListener(FileStoreService fileService, File file) {
		this.fileService = fileService;
		this.file = file;
	}

	public void contentStreamClosed(long fileSize) throws FileIOException {
		file.setSize(fileSize);
		fileService.getFileStore().increaseUsed(file.getStoreUrlObject(), fileSize);
	}
}
