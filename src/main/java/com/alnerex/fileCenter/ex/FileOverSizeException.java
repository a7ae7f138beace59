/*
 * Exception raised when a file is too large to preview; its message embeds the file name.
 */
package com.alnerex.fileCenter.ex;

public class FileOverSizeException extends NestedRuntimeException {

	private static final long serialVersionUID = 4942660035412236249L;

	public FileOverSizeException(String fileName) {
		super("file " + fileName + "is too large to make preview");
	}
}
