/*
 * A File that copies the wrapped file's bean properties but points at a companion ".micro" entry
 * beside that file's content.
 */
package com.alnerex.fileCenter.model;

import com.alnerex.fileCenter.model.impl.File;

import org.springframework.beans.BeanUtils;

public class MicroFile extends File {
    private static final long serialVersionUID = 1L;

    public static final String MICRO_EXTENSION = ".micro";

    private File file;

    public MicroFile(File file) {
        this.file = file;
        BeanUtils.copyProperties(file, this);
    }

    public File getFile() {
        return file;
    }

    /**
     * "disk1/abc" becomes "disk1/abc.micro". The inherited getStoreUrlObject calls this override,
     * so it targets the companion too.
     */
    public String getStoreUrl() {
        return file.getStoreUrl() + MICRO_EXTENSION;
    }
}
