package com.alnerex.fileCenter.service;

public interface MimeTypeService {
    /**
     * The MIME type for a file name, application/octet-stream when unknown.
     */
    String getMimeType(String name);

    /**
     * The icon image for a file name, named after its extension.
     */
    String getIcon(String name);
}
