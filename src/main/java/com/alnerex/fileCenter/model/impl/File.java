/*
 * File node of type 1 that holds its byte size and the store location of its content. It sorts
 * itself as an image or a document by its lower-cased extension.
 */
package com.alnerex.fileCenter.model.impl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class File extends NodeImpl {
    private static final long serialVersionUID = 1L;

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final List<String> DOCUMENTS = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "ceb", "txt", "rtf");

    private long size;
    private String storeUrl;

    public File() {
        super(1);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public StoreUrl getStoreUrlObject() {
        // Builds a new StoreUrl on each call through getStoreUrl, so a subclass that overrides
        // that method changes this result too.
        return new StoreUrl(getStoreUrl());
    }

    public String getExtension() {
        // "Photo.JPG" gives "jpg", so isImage returns true.
        return FilenameUtils.getExtension(getName()).toLowerCase();
    }

    public boolean isImage() {
        return IMAGES.contains(getExtension());
    }

    public boolean isDocument() {
        return DOCUMENTS.contains(getExtension());
    }
}
