/*
 * Unchecked error for refused access, where node 7 gives "no permission on node [7]" and an
 * id-list string is appended as given.
 */
package com.alnerex.fileCenter.ex;

public class NoPermissionException extends NestedRuntimeException {
	private static final long serialVersionUID = 1L;

	public NoPermissionException(Integer nodeId) {
		super("no permission on node [" + nodeId + "]");
	}

	public NoPermissionException(String nodeIds) {
		super("no permission on nodes " + nodeIds);
	}
}
