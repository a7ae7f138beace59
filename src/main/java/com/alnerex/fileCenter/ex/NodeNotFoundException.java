/*
 * Reports a missing node by id, by free text, or by parent and name. For example, id 9 gives "node
 * [9] not found".
 */
package com.alnerex.fileCenter.ex;

public class NodeNotFoundException extends NestedRuntimeException {
	private static final long serialVersionUID = 1L;

	public NodeNotFoundException(Integer id) {
		super("node [" + id + "] not found");
	}

	public NodeNotFoundException(String msg) {
		super("node " + msg + " not found");
	}

	public NodeNotFoundException(Integer parentId, String name) {
		super("node [" + name + "] under [" + parentId + "] not found");
	}
}
