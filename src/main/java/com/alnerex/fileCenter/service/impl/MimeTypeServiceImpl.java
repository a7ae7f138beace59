/*
 * Resolves MIME types from the JDK's built-in file-name map, and icon names from the file
 * extension.
 */
package com.alnerex.fileCenter.service.impl;

import com.alnerex.fileCenter.service.MimeTypeService;

import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class MimeTypeServiceImpl implements MimeTypeService {

    public String getMimeType(String name) {
        String type = URLConnection.getFileNameMap().getContentTypeFor(name);
        // Names the map does not know fall back to application/octet-stream.
        return type != null ? type : "application/octet-stream";
    }

    public String getIcon(String name) {
        String ext = FilenameUtils.getExtension(name);
        // "Report.PDF" gives "pdf.gif", and a name with no extension gives "file.gif".
        return (StringUtils.isEmpty(ext) ? "file" : ext.toLowerCase()) + ".gif";
    }
}
