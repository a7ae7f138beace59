/*
 * Reports a name clash, where parent 5 and name a.txt give "node [a.txt] under [5] exists".
 */
package com.alnerex.fileCenter.ex;

public class NodeExistsException extends NestedRuntimeException {
	private static final long serialVersionUID = 1L;

	public NodeExistsException(Integer parentId, String name) {
		super("node [" + name + "] under [" + parentId + "] exists");
	}
}
