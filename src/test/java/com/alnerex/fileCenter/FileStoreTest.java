/*
 * Checks the disk file store through fileService. Saving content adds its bytes to the store's
 * used count and puts two files in different folders. Content shared by a copy lasts until the
 * last node using it is removed. When the file.store.to.database property is set, content can be
 * read back after its disk file is deleted.
 */
package com.alnerex.fileCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alnerex.fileCenter.model.impl.File;

import org.junit.Test;

public class FileStoreTest extends AppTestSupport {

    @Test
    public void storesSpreadContentAndCountIt() {
        Integer space = space("fs-write");
        long used = fileService.getFileStore().getUsed();
        File one = saveFile(space, "one.txt", "first");
        File two = saveFile(space, "two.txt", "second content");
        // "first" is 5 bytes and "second content" is 14, so used grows by 19.
        assertEquals(used + 19, fileService.getFileStore().getUsed());
        // Two files saved one after the other must not share a parent directory.
        assertNotEquals(fileService.getFile(one).getParentFile(), fileService.getFile(two).getParentFile());
        assertEquals("first", read(space, "one.txt"));
    }

    @Test
    public void sharedContentOutlivesTheOriginal() throws Exception {
        Integer space = space("fs-copy");
        File original = saveFile(space, "original.txt", "shared");
        Integer dest = nodeService.createNode(space, "dest").getId();
        nodeService.copy(new Integer[]{original.getId()}, dest, false);
        nodeService.remove(original.getId());
        // After the original is removed, the copy still reads the shared content.
        Thread.sleep(500);
        assertEquals("shared", read(dest, "original.txt"));
        File copy = (File) nodeService.getChildNode(dest, "original.txt");
        nodeService.remove(copy.getId());
        Thread.sleep(500);
        // Once the copy, the last user of that content, is removed, its disk file must be gone.
        assertFalse(fileService.getFile(copy).exists());
    }

    @Test
    public void contentInTheDatabase() throws Exception {
        System.setProperty("file.store.to.database", "true");
        try {
            Integer space = space("fs-database");
            File file = saveFile(space, "db.txt", "kept in the database");
            // Deletes the disk file and runs clearAll, so the read that follows can only be
            // answered from the database.
            assertTrue(fileService.getFileStore().getFile(file.getStoreUrlObject()).delete());
            nodeService.clearAll();
            assertEquals("kept in the database", read(space, "db.txt"));
            File stored = (File) nodeService.getNode(space, "db.txt");
            java.io.File copy = fileService.getFile(stored);
            // After a short pause, getFile for the same node must give an equal path, so a later
            // call reuses the file it wrote before rather than making a new one.
            Thread.sleep(5);
            assertEquals(copy, fileService.getFile(stored));
            copy.delete();
        } finally {
            // Cleared in finally so that later tests go back to disk-only storage.
            System.clearProperty("file.store.to.database");
        }
    }
}
