package com.alnerex.fileCenter.model;

import com.alnerex.fileCenter.model.impl.File;

import org.springframework.beans.BeanUtils;

/**
 * The thumbnail of an image. It keeps the image's name, so it is served with the image's MIME
 * type, and lies beside the image at the image's store URL plus ".micro".
 */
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

    public String getStoreUrl() {
        return file.getStoreUrl() + MICRO_EXTENSION;
    }
}
