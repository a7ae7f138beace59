/*
 * Maps a file name to a MIME type and to an icon name.
 */
package com.alnerex.fileCenter.service;

public interface MimeTypeService {
    String getMimeType(String name);

    String getIcon(String name);
}
