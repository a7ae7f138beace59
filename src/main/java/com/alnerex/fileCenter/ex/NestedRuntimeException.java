/*
 * Unchecked base exception for the file center, offering the four usual RuntimeException
 * constructors so subclasses can pass a message, a cause or both.
 */
package com.alnerex.fileCenter.ex;

public class NestedRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NestedRuntimeException() {
	}

	public NestedRuntimeException(Throwable cause) {
		super(cause);
	}

	public NestedRuntimeException(String msg) {
		super(msg);
	}

	public NestedRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
