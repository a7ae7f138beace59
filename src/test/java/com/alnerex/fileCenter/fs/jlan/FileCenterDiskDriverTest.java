/*
 * Drives FileCenterDiskDriver directly, as a CIFS session would, passing null for the session and
 * tree arguments. Every path starts with \token\spaceId, and the helpers add the rest. JUnit makes
 * a new instance for each test method, so each test gets its own space, named with nanoTime, and
 * its own root.
 */
package com.alnerex.fileCenter.fs.jlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alnerex.fileCenter.AppTestSupport;

import java.io.IOException;

import org.alfresco.jlan.server.filesys.AccessDeniedException;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.FileStatus;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.junit.Test;

public class FileCenterDiskDriverTest extends AppTestSupport {
    private final FileCenterDiskDriver driver = new FileCenterDiskDriver();
    private final Integer space = space("cifs-" + System.nanoTime());
    /**
     * Not final: the first test swaps in a read-only token partway through.
     */
    private String root = "\\" + nodeService.getToken(nodeService.getNode(space)) + "\\" + space;

    private NetworkFile open(String path, int access) throws IOException {
        return driver.openFile(null, null, new FileOpenParams(root + path, access));
    }

    private void create(String path, String content) throws IOException {
        NetworkFile file = driver.createFile(null, null, new FileOpenParams(root + path, NetworkFile.READWRITE));
        // Writes the whole text at offset 0. The char count passed as the length matches the byte
        // count only for single-byte text, such as the ASCII used here.
        driver.writeFile(null, null, file, content.getBytes(), 0, content.length(), 0);
        driver.closeFile(null, null, file);
    }

    private void mkdir(String path) throws IOException {
        driver.createDirectory(null, null, new FileOpenParams(root + path, NetworkFile.READWRITE));
    }

    private String read(String path) throws IOException {
        NetworkFile file = open(path, NetworkFile.READONLY);
        byte[] buf = new byte[100];
        // Reads at most 100 bytes from offset 0. Math.max turns a negative count into an empty
        // string, so new String does not throw.
        int n = driver.readFile(null, null, file, buf, 0, buf.length, 0);
        driver.closeFile(null, null, file);
        return new String(buf, 0, Math.max(n, 0));
    }

    private String search(String path) throws IOException {
        SearchContext search = driver.startSearch(null, null, root + path, 0);
        String names = "";
        // Joins every name the search returns, each followed by a space, so one match gives
        // "data.bin ".
        while (search.hasMoreFiles()) {
            FileInfo info = new FileInfo();
            search.nextFileInfo(info);
            names += info.getFileName() + " ";
        }
        return names;
    }

    @Test
    public void sessionCallsAndAReadOnlyRefusal() throws IOException {
        mkdir("\\docs");
        assertEquals(FileStatus.DirectoryExists, driver.fileExists(null, null, root + "\\docs"));
        create("\\docs\\notes.txt", "hello");
        create("\\docs\\data.bin", "");
        assertEquals(5, driver.getFileInformation(null, null, root + "\\docs\\notes.txt").getSize());
        assertEquals("hello", read("\\docs\\notes.txt"));
        // Renames within a folder, then moves the file across folders under its new name.
        driver.renameFile(null, null, root + "\\docs\\notes.txt", root + "\\docs\\renamed.txt");
        mkdir("\\archive");
        driver.renameFile(null, null, root + "\\docs\\renamed.txt", root + "\\archive\\renamed.txt");
        assertEquals(FileStatus.NotExist, driver.fileExists(null, null, root + "\\docs\\renamed.txt"));
        // After the move docs holds only data.bin, so "*.txt" matches nothing.
        assertEquals("data.bin ", search("\\docs\\*"));
        assertEquals("", search("\\docs\\*.txt"));
        assertEquals("hello", read("\\archive\\renamed.txt"));
        driver.renameFile(null, null, root + "\\archive\\renamed.txt", root + "\\docs\\back.txt");
        assertEquals("hello", read("\\docs\\back.txt"));
        driver.deleteFile(null, null, root + "\\docs\\back.txt");
        assertEquals(FileStatus.NotExist, driver.fileExists(null, null, root + "\\docs\\back.txt"));
        // From here on the root carries a read-only token of the same space, so opening a file for
        // writing must raise AccessDeniedException.
        root = "\\" + nodeService.getToken(nodeService.getNode(space), false) + "\\" + space;
        try {
            open("\\docs\\data.bin", NetworkFile.READWRITE);
            fail();
        } catch (AccessDeniedException expected) {
        }
    }

    @Test
    public void writingACopyLeavesTheOriginal() throws IOException {
        mkdir("\\copy");
        create("\\original.txt", "old");
        Integer copy = nodeService.getNode(space, "copy").getId();
        // The copy is made through nodeService, and FileStoreTest shows that a copy shares its
        // content with the original.
        nodeService.copy(new Integer[]{nodeService.getNode(space, "original.txt").getId()}, copy, false);
        NetworkFile file = open("\\copy\\original.txt", NetworkFile.READWRITE);
        driver.writeFile(null, null, file, "new bytes".getBytes(), 0, 9, 0);
        driver.closeFile(null, null, file);
        // Writing through the copy changes only the copy; the original keeps "old".
        assertEquals("new bytes", read("\\copy\\original.txt"));
        assertEquals("old", read("\\original.txt"));
    }
}
