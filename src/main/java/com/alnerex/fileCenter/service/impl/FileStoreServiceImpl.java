/*
 * Stores and reads file content on disk through a FileStore, and getFile, which every reader,
 * writer and save path goes through, maps each File model to a disk file. Saves go either through
 * a channel wrapped with a WriteStreamListener or call that listener directly, so the listener is
 * given each saved file. Deletion, resizing of large thumbnails and preview requests run on the
 * TaskExecutor, so they finish after the call returns. Previews come from an HTTP GET to the
 * preview server, in one of two URL shapes chosen when the server url is set.
 */
package com.alnerex.fileCenter.service.impl;

import com.alnerex.config.AppConfig;
import com.alnerex.fileCenter.CharsetDetector;
import com.alnerex.fileCenter.dao.NodeDao;
import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.ex.FileOverSizeException;
import com.alnerex.fileCenter.file.CallbackFileChannel;
import com.alnerex.fileCenter.file.FileStore;
import com.alnerex.fileCenter.file.FileStreamListener;
import com.alnerex.fileCenter.file.impl.WriteStreamListener;
import com.alnerex.fileCenter.model.MicroFile;
import com.alnerex.fileCenter.model.PreviewFile;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.service.FileStoreService;
import com.alnerex.fileCenter.service.NodeService;
import com.alnerex.generic.util.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.util.FileCopyUtils;

public class FileStoreServiceImpl implements FileStoreService {
    private static final Logger logger = LoggerFactory.getLogger(FileStoreServiceImpl.class);

    private static final int MICRO_IMAGE_WIDTH = 96;
    private static final int MICRO_IMAGE_HEIGHT = 96;
    /**
     * Buffer length of 16384: it is the chars per read in toString and the bytes of the direct
     * buffer in the InputStream save loop.
     */
    private static final int TRANSFER_SIZE = 1024 * 16;
    @Autowired
    FileStore fileStore;

    @Autowired
    NodeDao nodeDao;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * Base of every preview request; setPreviewServerUrl sets it and fixes useDocServer at the
     * same time.
     */
    private String previewServerUrl;

    private boolean useDocServer;

    private String fcUrl;

    /**
     * Compared against the preview file's size. As an int it stays 0 when never set, and then
     * createPreviewFile refuses any file with a positive size.
     */
    private int picturePreviewMaxSize;

    /**
     * set preview server url.Format:[http://host:port/doc-server-context]
     */
    public void setPreviewServerUrl(String previewServerUrl) {
        this.previewServerUrl = previewServerUrl;
        useDocServer = previewServerUrl.contains("docserver");
    }

    /**
     * set fc url.format:[http://host:port/context]
     */
    public void setFcUrl(String fcUrl) {
        this.fcUrl = fcUrl;
    }

    public void setPicturePreviewMaxSize(int picturePreviewMaxSize) {
        this.picturePreviewMaxSize = picturePreviewMaxSize;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public String getPreviewServerUrl() {
        return previewServerUrl;
    }

    public boolean exists(File file) {
        // A File with no store url counts as absent without touching the store, because the &&
        // stops before getStoreUrlObject is called.
        return null != file.getStoreUrl() && fileStore.getFile(file.getStoreUrlObject()).exists();
    }

    public java.io.File getFile(File file) {
        // Content held in the database is written to one temp file per node, named by its id and
        // name; each call writes a new copy beside it and moves it into place, so a reader that
        // still has the old copy open keeps it whole. If writing fails, the store lookup below is
        // used instead.
        boolean databaseFile = AppConfig.getBooleanProperty("file.store.to.database", false);
        if (databaseFile && null != file.getFileContent() && file.getFileContent().length > 0) {
            try {
                java.io.File tmpFile = new java.io.File(
                        FileUtils.getTempDirectory(),
                        file.getId() + "_" + FilenameUtils.getName(file.getName())
                );
                java.io.File copy = java.io.File.createTempFile("fc-", null);
                InputStream in = new ByteArrayInputStream(file.getFileContent());
                FileUtils.copyInputStreamToFile(in, copy);
                in.close();
                Files.move(copy.toPath(), tmpFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
                return tmpFile;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The file has no location yet, so the store creates a new file and its url is written
        // back onto the model. Later calls with the same object then find this disk file instead
        // of creating another.
        if (file.getStoreUrl() == null) {
            java.io.File f = fileStore.createFile(file);
            file.setStoreUrl(fileStore.getStoreUrl(f).toString());
            return f;
        }
        return fileStore.getFile(file.getStoreUrlObject());
    }

    public FileChannel getFileChannel(File file) throws FileIOException {
        return getFileChannel(file, 0);
    }

    /**
     * A skip of zero or less opens a plain read stream at the start. A positive skip opens the
     * file read-only and positions the channel, so skip 200 makes the first read return byte 200.
     * Any Throwable, including a runtime one from getFile, is rethrown as FileIOException.
     */
    public FileChannel getFileChannel(File file, long skip) throws FileIOException {
        try {
            FileChannel fc;
            if (skip <= 0) {
                fc = (new FileInputStream(getFile(file))).getChannel();
            } else {
                fc = (new RandomAccessFile(getFile(file), "r")).getChannel();
                fc.position(skip);
            }
            return fc;
        } catch (Throwable e) {
            throw new FileIOException("Failed to open FileChannel:" + file, e);
        }
    }

    public InputStream getFileInputStream(File file) throws FileIOException {
        return new BufferedInputStream(Channels.newInputStream(getFileChannel(file)));
    }

    public InputStream getFileInputStream(File file, long skip) throws FileIOException {
        return new BufferedInputStream(Channels.newInputStream(getFileChannel(file, skip)));
    }

    public String toString(File file) {
        StringWriter writer = new StringWriter();
        BufferedReader reader = null;
        try {
            java.io.File f = getFile(file);
            // getFile runs twice here, once for charset detection on the disk file and again
            // inside getFileInputStream, so with database storage the temp copy is written a
            // second time.
            reader = new BufferedReader(new InputStreamReader(getFileInputStream(file), CharsetDetector.detect(f)));

            char[] buffer = new char[TRANSFER_SIZE];
            int n;
            while (-1 != (n = reader.read(buffer))) {
                writer.write(buffer, 0, n);
            }
            reader.close();
        } catch (Exception e) {
            // Any failure yields an empty string, so a caller cannot tell a read error from an
            // empty file.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return writer.toString();
    }

    public void transferTo(File srcFile, OutputStream os) throws FileIOException {
        transferTo(srcFile, 0, os);
    }


    /**
     * The channel opens at offset 0 and the transfer starts at skip, so for a 1000-byte file and
     * skip 200 it sends the last 800 bytes. Both the channel and the caller's stream are closed
     * afterwards, even on failure.
     */
    public void transferTo(File file, long skip, OutputStream os) throws FileIOException {
        FileChannel in = null;
        try {
            in = getFileChannel(file);
            in.transferTo(skip, in.size() - skip, Channels.newChannel(os));
        } catch (IOException e) {
            throw new FileIOException("Failed to open transfer file:" + file, e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            if (os != null)
                try {
                    os.close();
                } catch (IOException ignored) {
                }
        }
    }

    public void transferZipContainedFileTo(File file, String name, ServletOutputStream outputStream) throws FileIOException {
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(getFile(file));
            ZipEntry zf = zfile.getEntry(name);
            // A missing entry writes nothing and raises no error, and unlike transferTo this
            // method leaves the output stream open.
            if (zf != null) {
                FileCopyUtils.copy(zfile.getInputStream(zf), outputStream);
            }

        } catch (IOException e) {
            throw new FileIOException("Failed to transfer file:" + file, e);
        } finally {
            ZipFile.closeQuietly(zfile);
        }
    }

    public FileChannel getWritableFileChannel(File file) throws FileIOException {
        return getWritableFileChannel(file, 0);
    }

    /**
     * A skip of zero or less opens a FileOutputStream, which truncates any existing content. A
     * positive skip opens the file read-write, keeps the bytes already there and writes from that
     * offset. Either way the channel is wrapped in a CallbackFileChannel that holds one
     * WriteStreamListener for this service and file.
     */
    public FileChannel getWritableFileChannel(File file, long skip) throws FileIOException {
        try {
            FileChannel fc;
            if (skip <= 0) {
                fc = (new FileOutputStream(getFile(file))).getChannel();
            } else {
                fc = (new RandomAccessFile(getFile(file), "rw")).getChannel();
                fc.position(skip);
            }
            List<FileStreamListener> listeners = new ArrayList<FileStreamListener>();
            listeners.add(new WriteStreamListener(this, file));
            fc = new CallbackFileChannel(fc, listeners);
            return fc;
        } catch (Throwable e) {
            throw new FileIOException("Failed to open FileChannel:" + file, e);
        }
    }

    public OutputStream getFileOutputStream(File file) throws FileIOException {
        return getFileOutputStream(file, 0);
    }


    public OutputStream getFileOutputStream(File file, long skip) throws FileIOException {
        return new BufferedOutputStream(Channels.newOutputStream(getWritableFileChannel(file, skip)));
    }

    /**
     * Copies in chunks of TRANSFER_SIZE: flip exposes the bytes just read for writing, and clear
     * readies the buffer for the next read. Closing the channel made by Channels.newChannel also
     * closes the caller's InputStream.
     */
    public void save(File file, InputStream is) throws FileIOException {
        ReadableByteChannel in = null;
        FileChannel out = null;
        try {
            in = Channels.newChannel(is);
            out = getWritableFileChannel(file);
            ByteBuffer buffer = ByteBuffer.allocateDirect(TRANSFER_SIZE);
            while (in.read(buffer) != -1) {
                buffer.flip();
                out.write(buffer);
                buffer.clear();
            }
        } catch (Exception e) {
            throw new FileIOException("Failed to save file:" + file, e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes through a plain FileOutputStream rather than the wrapped channel, so the listener is
     * made here and given the full size once the transfer ends. The passed channel is closed in
     * every case.
     */
    public void save(File file, FileChannel fc) throws FileIOException {
        FileOutputStream fos = null;
        try {
            long size = fc.size();
            FileStreamListener listener = new WriteStreamListener(this, file);
            fos = new FileOutputStream(getFile(file));
            fc.transferTo(0, size, fos.getChannel());
            listener.contentStreamClosed(size);
        } catch (IOException e) {
            throw new FileIOException("Failed to save file:" + file, e);
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException ignored) {
                }

            try {
                fc.close();
            } catch (IOException ignored) {
            }

        }
    }

    public void save(File file, java.io.File diskFile) throws FileIOException {
        try {
            // The stream's channel is handed to save, which closes it, and closing that channel
            // closes the stream with it.
            save(file, new FileInputStream(diskFile).getChannel());
        } catch (IOException e) {
            throw new FileIOException("Failed to save file:" + file, e);
        }
    }

    public void save(File file, byte[] bytes) throws FileIOException {
        save(file, new ByteArrayInputStream(bytes));
    }

    public void save(File file, String content) throws FileIOException {
        // Encodes with the platform default charset; the three-argument form takes a fixed
        // encoding.
        save(file, content.getBytes());
    }

    public void save(File file, String content, String encoding) throws FileIOException {
        try {
            save(file, content.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            throw new FileIOException("Failed to save file:" + file, e);
        }
    }

    public void copyTo(File srcFile, File destFile) throws FileIOException {
        // No bytes are copied: the target takes the source's store url, so both models name the
        // same stored data. delete checks hasLinkFile before removing content at such a url.
        destFile.setStoreUrl(srcFile.getStoreUrl());
    }

    /**
     * Returns at once when hasLinkFile reports true for the store url. Otherwise removal runs on
     * the task executor after this call returns, and any failure there never reaches the caller.
     */
    public void delete(final File file) throws FileIOException {
        if (hasLinkFile(file))
            return;

        taskExecutor.execute(new Runnable() {
            public void run() {
                fileStore.delete(file.getStoreUrlObject());
                // Also removes the thumbnail of an image and the preview of a document, except
                // when the file being deleted is itself that kind. The isDocument test keeps the
                // PreviewFile constructor from throwing.
                if (!(file instanceof MicroFile) && file.isImage())
                    fileStore.delete(new MicroFile(file).getStoreUrlObject());
                if (!(file instanceof PreviewFile) && file.isDocument())
                    fileStore.delete(new PreviewFile(file).getStoreUrlObject());
            }
        });
    }


    public void createMicroImage(MicroFile microFile) {
        createMicroImage(microFile, MICRO_IMAGE_WIDTH);
    }

    /**
     * Size tiers: above 5 MiB (5,242,880 bytes) no thumbnail is made, above 1 MiB the resize runs
     * on the executor, and otherwise it runs inline. fileSize serves as both width and height, 96
     * by default.
     */
    public void createMicroImage(MicroFile microFile, int fileSize) {
        if (microFile.getSize() > 5 * 1024 * 1024)
            return;

        final String srcPath = getFile(microFile.getFile()).getAbsolutePath();
        // Returns quietly when the source image has no disk file.
        if (!new java.io.File(srcPath).exists())
            return;
        // getFile may create the thumbnail's disk file and set its store url when it has none.
        final String destPath = getFile(microFile).getAbsolutePath();
        try {
            if (microFile.getSize() > 1024 * 1024)
                taskExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            ImageUtils.resizeImage(srcPath, destPath, fileSize, fileSize);
                        } catch (Exception e) {
                            logger.error("Unable to transform image:[" + srcPath + "] to [" + destPath + "]", e);
                        }
                    }
                });
            else
                ImageUtils.resizeImage(srcPath, destPath, fileSize, fileSize);
        } catch (Exception ex) {
            logger.error("Unable to transform image:[" + srcPath + "] to [" + destPath + "]", ex);
        }
    }

    public void createPreviewFile(PreviewFile previewFile) throws FileOverSizeException {
        java.io.File srcFile = getFile(previewFile.getFile());
        // Returns without any request when the source is missing or empty.
        if (!srcFile.exists() || srcFile.length() == 0)
            return;

        if (previewFile.getSize() > picturePreviewMaxSize)
            throw new FileOverSizeException(previewFile.getFile().getName());

        // Only the server base is known here, and each branch appends the query for its server
        // shape. UTF-8 is a charset every Java platform must support, so the ignored encoding
        // exception does not arise.
        final StringBuilder sb = new StringBuilder(previewServerUrl);
        try {
            if (useDocServer) {
                //docserver
                String ext = previewFile.getFile().getExtension();
                // PDF and ceb sources get no conversion request.
                if ("pdf".equals(ext) || "ceb".equals(ext))
                    return;
                String src = srcFile.getAbsolutePath();
                String target = getFile(previewFile).getAbsolutePath();
                // Both absolute paths are URL-encoded and sent as src and target, along with
                // rsync=true.
                sb.append("/convert?rsync=true&src=").append(URLEncoder.encode(src, "utf-8"))
                        .append("&target=").append(URLEncoder.encode(target, "utf-8"));
            } else {
                //closed docserver
                // preview.do asks for a writeable token of the file, for both the read and the post
                String url = fcUrl + "/file/preview.do?fid=" + previewFile.getId() + "&token=" + nodeService.getToken(previewFile.getFile());
                // The whole callback url is encoded, so its own & and = characters travel inside
                // one parameter value.
                url = URLEncoder.encode(url, "utf-8");
                sb.append("?fid=").append(previewFile.getId()).append("&url=").append(url)
                        .append("&filetype=").append(previewFile.getFile().getExtension());
            }

        } catch (UnsupportedEncodingException ignored) {
        }
        // The GET is sent on the executor, so this method returns before any conversion starts.
        // Only status 200 counts as success, and every failure is logged rather than thrown.
        taskExecutor.execute(new Runnable() {
            public void run() {
                String url = sb.toString();
                try {
                    HttpClient httpClient = new HttpClient();
                    HttpMethod method = new GetMethod(url);
                    if (httpClient.executeMethod(method) != 200) {
                        logger.error("error to connect {}", url);
                    } else {
                        logger.debug("get {} success", url);
                    }
                    method.releaseConnection();
                } catch (Exception e) {
                    logger.error("error to connect {}", url);
                }
            }
        });
    }

    public boolean hasLinkFile(File file) {
        // Passes only the store url to the DAO, so any File that shares that url gets the same
        // answer.
        return nodeDao.hasLinkFile(file.getStoreUrl());
    }
}
