/*
 * A node that also reports a total size and the bytes it uses.
 */
package com.alnerex.fileCenter.model;

public interface Space extends Node {
    long getSize();

    long getUsedSize();
}
