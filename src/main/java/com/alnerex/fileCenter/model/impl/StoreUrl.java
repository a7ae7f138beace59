/*
 * Splits a "store/path" string at the first slash: "disk1/ab/c" gives store "disk1" and path
 * "ab/c".
 */
package com.alnerex.fileCenter.model.impl;

import java.io.Serializable;

public class StoreUrl implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;

    public StoreUrl(String url) {
        this.url = url;
    }

    public String getStoreName() {
        // With no slash, indexOf returns -1, so the store name is the empty substring and getPath
        // returns the whole text.
        return url == null ? null : url.substring(0, Math.max(url.indexOf('/'), 0));
    }

    public String getPath() {
        return url.substring(url.indexOf('/') + 1);
    }

    @Override
    public String toString() {
        return url;
    }
}
