package com.alnerex.fileCenter.model.impl;

/**
 * The space of one user, found by its owner.
 */
public class PersonalSpace extends SpaceImpl {
    private static final long serialVersionUID = 1L;

    public PersonalSpace() {
        super(3);
    }
}
