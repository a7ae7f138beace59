/*
 * Exception signalling that storage space is exhausted. Its four constructors forward an optional
 * message and cause to NestedRuntimeException.
 */
package com.alnerex.fileCenter.ex;

public class SpaceExhaustException extends NestedRuntimeException {
	private static final long serialVersionUID = -8730770449050258943L;

	public SpaceExhaustException() {
	}

	public SpaceExhaustException(Throwable cause) {
		super(cause);
	}

	public SpaceExhaustException(String msg) {
		super(msg);
	}

	public SpaceExhaustException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
