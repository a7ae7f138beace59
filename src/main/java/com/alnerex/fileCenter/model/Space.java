package com.alnerex.fileCenter.model;

public interface Space extends Node {
    /**
     * The capacity in bytes; -1 means unlimited.
     */
    long getSize();

    long getUsedSize();
}
