/*
 * Declares the storage operations for File models: finding and testing the backing disk file, and
 * reading it as a channel, stream or text. It also covers writing or saving content from several
 * sources, sharing a location, deleting, and requesting thumbnail and preview files. Each skip
 * overload starts reading or writing at a byte offset, and each form without a skip uses offset
 * zero.
 */
package com.alnerex.fileCenter.service;

import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.ex.FileOverSizeException;
import com.alnerex.fileCenter.file.FileStore;
import com.alnerex.fileCenter.model.MicroFile;
import com.alnerex.fileCenter.model.PreviewFile;
import com.alnerex.fileCenter.model.impl.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.servlet.ServletOutputStream;

public interface FileStoreService {
    String getPreviewServerUrl();

    FileStore getFileStore();

    boolean exists(File file);

    /**
     * Returns a java.io.File, not the model File that shares its simple name.
     */
    java.io.File getFile(File file);

    FileChannel getFileChannel(File file) throws FileIOException;

    FileChannel getFileChannel(File file, long skip) throws FileIOException;

    InputStream getFileInputStream(File file) throws FileIOException;

    InputStream getFileInputStream(File file, long skip) throws FileIOException;

    String toString(File file);

    void transferTo(File file, OutputStream outputStream) throws FileIOException;

    void transferTo(File file, long skip, OutputStream outputStream) throws FileIOException;

    /**
     * Streams one named entry of a zip archive that is stored for the file.
     */
    void transferZipContainedFileTo(File file, String name, ServletOutputStream outputStream);

    FileChannel getWritableFileChannel(File file) throws FileIOException;

    FileChannel getWritableFileChannel(File file, long skip) throws FileIOException;

    OutputStream getFileOutputStream(File file) throws FileIOException;

    OutputStream getFileOutputStream(File file, long skip) throws FileIOException;

    void save(File file, InputStream is) throws FileIOException;

    void save(File file, FileChannel fc) throws FileIOException;

    void save(File file, java.io.File diskFile) throws FileIOException;

    void save(File file, byte[] bytes) throws FileIOException;

    void save(File file, String content) throws FileIOException;

    void save(File file, String content, String encoding) throws FileIOException;

    /**
     * Arguments run source first, then target.
     */
    void copyTo(File source, File target) throws FileIOException;

    void delete(File file) throws FileIOException;

    void createMicroImage(MicroFile file);

    void createMicroImage(MicroFile microFile, int size);

    /**
     * Throws FileOverSizeException when the file is too large to preview.
     */
    void createPreviewFile(PreviewFile file) throws FileOverSizeException;

    /**
     * Answers true when delete must leave the stored content in place.
     */
    boolean hasLinkFile(File file);
}
