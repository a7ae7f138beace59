/*
 * Base for space nodes, where size starts at -1 and used bytes are kept as a running total.
 */
package com.alnerex.fileCenter.model.impl;

import com.alnerex.fileCenter.model.Space;

public abstract class SpaceImpl extends NodeImpl implements Space {
    private static final long serialVersionUID = 1L;

    private long size = -1;
    private long used;

    protected SpaceImpl(int type) {
        super(type);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getUsedSize() {
        return used;
    }

    /**
     * Adds the change rather than storing it, so calls with 10 and then -4 leave 6.
     */
    public void setUsed(long change) {
        used += change;
    }
}
