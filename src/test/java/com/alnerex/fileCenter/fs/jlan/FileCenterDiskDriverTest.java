package com.alnerex.fileCenter.fs.jlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.alnerex.fileCenter.AppTestSupport;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.service.impl.NodeServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.alfresco.jlan.server.filesys.AccessDeniedException;
import org.alfresco.jlan.server.filesys.FileInfo;
import org.alfresco.jlan.server.filesys.FileOpenParams;
import org.alfresco.jlan.server.filesys.FileStatus;
import org.alfresco.jlan.server.filesys.NetworkFile;
import org.alfresco.jlan.server.filesys.SearchContext;
import org.junit.Before;
import org.junit.Test;

public class FileCenterDiskDriverTest extends AppTestSupport {
    private FileCenterDiskDriver driver;
    private Space space;
    private String root;

    @Before
    public void share() {
        driver = new FileCenterDiskDriver();
        space = nodeService.getWorkSpace("cifs-" + System.nanoTime(), true);
        root = "\\" + nodeService.getToken(space) + "\\" + space.getId();
    }

    private static FileOpenParams params(String path, int access) {
        return new FileOpenParams(path, access);
    }

    private void write(String path, String content) throws IOException {
        NetworkFile file = driver.openFile(null, null, params(root + path, NetworkFile.READWRITE));
        byte[] bytes = content.getBytes("UTF-8");
        driver.truncateFile(null, null, file, 0);
        driver.writeFile(null, null, file, bytes, 0, bytes.length, 0);
        driver.closeFile(null, null, file);
    }

    private String read(String path) throws IOException {
        NetworkFile file = driver.openFile(null, null, params(root + path, NetworkFile.READONLY));
        byte[] buf = new byte[100];
        int n = driver.readFile(null, null, file, buf, 0, buf.length, 0);
        driver.closeFile(null, null, file);
        return new String(buf, 0, n, "UTF-8");
    }

    private List<String> search(String path) throws IOException {
        SearchContext search = driver.startSearch(null, null, root + path, 0);
        List<String> names = new ArrayList<String>();
        while (search.hasMoreFiles()) {
            FileInfo info = new FileInfo();
            search.nextFileInfo(info);
            names.add(info.getFileName());
        }
        return names;
    }

    @Test
    public void createWriteSearchReadRenameMoveDelete() throws IOException {
        driver.createDirectory(null, null, params(root + "\\docs", NetworkFile.READWRITE));
        assertEquals(FileStatus.DirectoryExists, driver.fileExists(null, null, root + "\\docs"));
        NetworkFile created = driver.createFile(null, null, params(root + "\\docs\\notes.txt", NetworkFile.READWRITE));
        driver.writeFile(null, null, created, "hello".getBytes(), 0, 5, 0);
        driver.closeFile(null, null, created);
        driver.createFile(null, null, params(root + "\\docs\\data.bin", NetworkFile.READWRITE)).closeFile();
        assertEquals(5, driver.getFileInformation(null, null, root + "\\docs\\notes.txt").getSize());
        assertEquals(5, ((File) nodeService.getNode(space.getId(), "docs/notes.txt")).getSize());

        assertEquals("[data.bin, notes.txt]", search("\\docs\\*").toString());
        assertEquals("[notes.txt]", search("\\docs\\*.txt").toString());
        assertEquals("hello", read("\\docs\\notes.txt"));

        driver.renameFile(null, null, root + "\\docs\\notes.txt", root + "\\docs\\renamed.txt");
        assertEquals("[data.bin, renamed.txt]", search("\\docs\\*").toString());
        driver.createDirectory(null, null, params(root + "\\archive", NetworkFile.READWRITE));
        driver.renameFile(null, null, root + "\\docs\\renamed.txt", root + "\\archive\\renamed.txt");
        assertEquals("hello", read("\\archive\\renamed.txt"));
        driver.deleteFile(null, null, root + "\\archive\\renamed.txt");
        assertEquals(FileStatus.NotExist, driver.fileExists(null, null, root + "\\archive\\renamed.txt"));
    }

    @Test
    public void aMovedFileLeavesItsOldFolder() throws IOException {
        driver.createDirectory(null, null, params(root + "\\from", NetworkFile.READWRITE));
        driver.createDirectory(null, null, params(root + "\\to", NetworkFile.READWRITE));
        driver.createFile(null, null, params(root + "\\from\\f.txt", NetworkFile.READWRITE)).closeFile();
        driver.renameFile(null, null, root + "\\from\\f.txt", root + "\\to\\f.txt");
        assertEquals(FileStatus.FileExists, driver.fileExists(null, null, root + "\\to\\f.txt"));
        assertEquals(FileStatus.NotExist, driver.fileExists(null, null, root + "\\from\\f.txt"));
    }

    @Test
    public void deleteWhileSearching() throws IOException {
        driver.createDirectory(null, null, params(root + "\\many", NetworkFile.READWRITE));
        for (String name : new String[]{"a", "b", "c"})
            driver.createFile(null, null, params(root + "\\many\\" + name, NetworkFile.READWRITE)).closeFile();
        SearchContext search = driver.startSearch(null, null, root + "\\many\\*", 0);
        while (search.hasMoreFiles()) {
            FileInfo info = new FileInfo();
            search.nextFileInfo(info);
            driver.deleteFile(null, null, root + "\\many\\" + info.getFileName());
        }
        assertEquals("[]", search("\\many\\*").toString());
    }

    @Test
    public void readOnlyTokenRefusesWrites() throws IOException {
        driver.createFile(null, null, params(root + "\\kept.txt", NetworkFile.READWRITE)).closeFile();
        root = "\\" + ((NodeServiceImpl) nodeService).getToken(space, false) + "\\" + space.getId();
        try {
            driver.createFile(null, null, params(root + "\\new.txt", NetworkFile.READWRITE));
            fail();
        } catch (AccessDeniedException expected) {
        }
        try {
            driver.openFile(null, null, params(root + "\\kept.txt", NetworkFile.READWRITE));
            fail();
        } catch (AccessDeniedException expected) {
        }
        assertEquals("", read("\\kept.txt"));
        assertFalse(driver.fileExists(null, null, root + "\\new.txt") == FileStatus.FileExists);
    }

    @Test
    public void writingACopyLeavesTheOriginal() throws IOException {
        driver.createDirectory(null, null, params(root + "\\copy", NetworkFile.READWRITE));
        driver.createFile(null, null, params(root + "\\original.txt", NetworkFile.READWRITE)).closeFile();
        write("\\original.txt", "old");
        Integer copyFolder = nodeService.getNode(space.getId(), "copy").getId();
        nodeService.copy(new Integer[]{nodeService.getNode(space.getId(), "original.txt").getId()}, copyFolder, false);
        write("\\copy\\original.txt", "new bytes");
        assertEquals("new bytes", read("\\copy\\original.txt"));
        assertEquals("old", read("\\original.txt"));
    }
}
