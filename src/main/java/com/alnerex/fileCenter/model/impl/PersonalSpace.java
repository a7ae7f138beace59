/*
 * Space node created with type 3 and no further behaviour.
 */
package com.alnerex.fileCenter.model.impl;

public class PersonalSpace extends SpaceImpl {
    private static final long serialVersionUID = 1L;

    public PersonalSpace() {
        super(3);
    }
}
