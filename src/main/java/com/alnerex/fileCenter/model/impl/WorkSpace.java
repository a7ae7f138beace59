/*
 * Space node created with type 2 and no further behaviour.
 */
package com.alnerex.fileCenter.model.impl;

public class WorkSpace extends SpaceImpl {
    private static final long serialVersionUID = 1L;

    public WorkSpace() {
        super(2);
    }
}
