/*
 * Exception signalling that a store lacks the capacity for a file, as FileStore.createFile
 * declares. Each constructor hands its message and cause to NestedRuntimeException.
 */
package com.alnerex.fileCenter.ex;

public class CapabilityNotEnoughException extends NestedRuntimeException {

	private static final long serialVersionUID = 4052775817240918388L;

	public CapabilityNotEnoughException() {
	}

	public CapabilityNotEnoughException(Throwable cause) {
		super(cause);
	}

	public CapabilityNotEnoughException(String msg) {
		super(msg);
	}

	public CapabilityNotEnoughException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
