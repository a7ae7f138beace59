/*
 * Callback that receives a content stream's final size once the stream closes.
 */
package com.alnerex.fileCenter.file;

import com.alnerex.fileCenter.ex.FileIOException;

public interface FileStreamListener {

	void contentStreamClosed(long fileSize) throws FileIOException;
}
