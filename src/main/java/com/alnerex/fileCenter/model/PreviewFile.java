/*
 * Presents a document File as its preview. The constructor rejects any file that is not a document
 * and copies the source's bean properties onto itself. The name and store url are the source's own
 * with ".mht" appended, so the preview lives beside the source in the store.
 */
package com.alnerex.fileCenter.model;

import com.alnerex.fileCenter.ex.NestedRuntimeException;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.StoreUrl;

import org.springframework.beans.BeanUtils;

public class PreviewFile extends File {
    private static final long serialVersionUID = -3750780041675557393L;

    public static final String PREVIEW_EXTENSION = ".mht";

    public static final long MAX_SIZE = 20 * 1024 * 1024;

    private StoreUrl su;

    private File file;

    public PreviewFile(File file) {
        this.file = file;
        if (!file.isDocument())
            throw new NestedRuntimeException("not a document file");
        BeanUtils.copyProperties(file, this);
    }


    public File getFile() {
        return file;
    }


    public String getName() {
        return super.getName() + PREVIEW_EXTENSION;
    }

    public String getStoreUrl() {
        return file.getStoreUrl() + PREVIEW_EXTENSION;
    }

    @Override
    public StoreUrl getStoreUrlObject() {
        // The object is built once from the derived url and then kept, so a later change to the
        // source's store url is not seen here.
        if (su == null)
            su = new StoreUrl(getStoreUrl());
        return su;
    }
}
