/*
 * Exception for failed file input or output, declared by FileStore.createFile and
 * FileStreamListener. Its constructors forward message and cause to NestedRuntimeException.
 */
package com.alnerex.fileCenter.ex;

public class FileIOException extends NestedRuntimeException {
	private static final long serialVersionUID = -8080539620205202752L;

	public FileIOException() {
	}

	public FileIOException(String msg) {
		super(msg);
	}

	public FileIOException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public FileIOException(Throwable cause) {
		super(cause);
	}
}
