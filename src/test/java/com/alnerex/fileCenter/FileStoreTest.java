package com.alnerex.fileCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;

import org.junit.Test;

public class FileStoreTest extends AppTestSupport {

    @Test
    public void contentIsWrittenToTheStoresAndReadBack() {
        Space space = space("fs-write");
        long used = fileService.getFileStore().getUsed();
        File one = saveFile(space.getId(), "one.txt", "first");
        File two = saveFile(space.getId(), "two.txt", "second content");
        assertEquals(5, one.getSize());
        assertEquals(14, two.getSize());
        assertEquals(used + 19, fileService.getFileStore().getUsed());
        assertNotEquals(fileService.getFile(one).getParentFile(), fileService.getFile(two).getParentFile());
        assertEquals("first", read((File) nodeService.getNode(one.getId())));
        assertEquals("second content", read((File) nodeService.getNode(two.getId())));
    }

    @Test
    public void aCopySharesContentThatOutlivesTheOriginal() throws Exception {
        Space space = space("fs-copy");
        File original = saveFile(space.getId(), "original.txt", "shared");
        Integer dest = nodeService.createNode(space.getId(), "dest").getId();
        nodeService.copy(new Integer[]{original.getId()}, dest, false);
        File copy = (File) nodeService.getChildNode(dest, "original.txt");
        assertEquals(original.getStoreUrl(), copy.getStoreUrl());
        nodeService.remove(original.getId());
        awaitTasks();
        assertEquals("shared", read(copy));
        nodeService.remove(copy.getId());
        awaitTasks();
        assertFalse(fileService.getFile(copy).exists());
    }

    @Test
    public void contentInTheDatabase() {
        System.setProperty("file.store.to.database", "true");
        try {
            File file = saveFile(space("fs-database").getId(), "db.txt", "kept in the database");
            java.io.File stored = fileService.getFileStore().getFile(file.getStoreUrlObject());
            assertTrue(stored.delete());
            nodeService.clearAll();
            assertEquals("kept in the database", read((File) nodeService.getNode(file.getId())));
        } finally {
            System.clearProperty("file.store.to.database");
        }
    }
}
