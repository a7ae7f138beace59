/*
 * Tests nodeService directly on spaces, folders and files, with no web layer. It covers capacity
 * counting, tokens, tree queries, and copy, move and zip with and without cover. After clearAll
 * the tests check again that moved nodes report their new space, that search and tokens follow
 * them, and that usage is kept.
 */
package com.alnerex.fileCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.ex.NodeExistsException;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;

import java.util.List;

import org.junit.Test;

public class NodeServiceTest extends AppTestSupport {

    /**
     * The true flag lets getNode create any missing folders, which the tests rely on for new paths
     * such as "2026/q2/w1".
     */
    private static Integer folder(Integer space, String path) {
        return nodeService.getNode(space, path, true).getId();
    }

    @Test
    public void spacesAndTheirUsage() {
        Integer saved = personalSpace("carol");
        assertEquals(saved, nodeService.getPersonalSpace("carol").getId());
        // A folder created two levels deep still reports its personal space.
        assertEquals(saved, nodeService.getSpace(folder(saved, "a/b")).getId());

        Integer limited = nodeService.createWorkSpace("ns-limited", null, 100L, null, null).getId();
        File file = saveFile(limited, "f.txt", "0123456789");
        // The stored size is forced to 25, which is what counts against the 100-byte space.
        file.setSize(25);
        nodeService.save(file);
        Space space = nodeService.getSpace(limited);
        // 25 + 74 = 99 passes, while 25 + 75 = 100 is refused, so a request that would reach
        // exactly the size fails; spaceUsageSurvivesAReload shows the same with 60 + 40.
        assertTrue(nodeService.hasCapacity(space, 74));
        assertFalse(nodeService.hasCapacity(space, 75));
        // Removing the file brings the used size back to 0.
        nodeService.remove(file.getId());
        assertEquals(0, nodeService.getSpace(limited).getUsedSize());
        // Sizes above the int range (2147483647) must survive a save and a reload through
        // clearAll.
        Integer large = nodeService.createWorkSpace("ns-large", null, 3000000000L, null, null).getId();
        File big = saveFile(large, "big.bin", "x");
        big.setSize(2500000000L);
        nodeService.save(big);
        nodeService.clearAll();
        assertEquals(3000000000L, nodeService.getSpace(large).getSize());
        assertEquals(2500000000L, ((File) nodeService.getNode(big.getId())).getSize());
    }

    @Test
    public void tokens() {
        Node space = nodeService.getNode(space("ns-tokens"));
        String token = nodeService.getToken(space), readOnly = nodeService.getToken(space, false);
        // The default token of a node is the same on every call, and getToken(space, false) gives
        // a read-only one that still names its root node.
        assertEquals(token, nodeService.getToken(space));
        assertTrue(nodeService.isWriteable(token));
        assertFalse(nodeService.isWriteable(readOnly));
        assertEquals(space.getId(), nodeService.getTokenRoot(readOnly));
        // A token made with 3600 is different on each call.
        String hour = nodeService.getToken(space, 3600);
        assertNotEquals(hour, nodeService.getToken(space, 3600));
    }

    @Test
    public void tree() {
        // "a\\b/c" mixes backslash and slash, and both split the path: c ends up inside a/b.
        Integer space = space("ns-tree"), c = folder(space, "a\\b/c"), a = folder(space, "a");
        Integer b = nodeService.getChildNode(a, "b").getId();
        saveFile(b, "one.txt", "1");
        saveFile(c, "two.txt", "22");
        saveFile(c, "three.txt", "333");
        // Below a there are b, c and the three files, which makes 5 nodes, 3 of them files.
        assertEquals(5, nodeService.getAllChildNodes(a).size());
        assertEquals(3, nodeService.getAllChildFilesCount(a));
        // Paging with 1 and 1 must give three.txt, and search matches the part "hre" inside the
        // name.
        assertEquals("three.txt", nodeService.getAllChildFile(a, 1, 1).get(0).getName());
        assertEquals("three.txt", nodeService.search(a, "hre").get(0).getName());
        List<Node> path = nodeService.getPath(c);
        // getPath starts at the node itself and climbs through its parents.
        assertEquals("c b a", path.get(0).getName() + " " + path.get(1).getName() + " " + path.get(2).getName());
        try {
            nodeService.createNode(b, "c");
            fail();
        } catch (NodeExistsException expected) {
        }
        // Removing a also removes everything below it, which leaves the space empty.
        nodeService.remove(a);
        assertTrue(nodeService.getAllChildNodes(space).isEmpty());
    }

    @Test
    public void copyAndMove() {
        Integer space = space("ns-copy"), src = folder(space, "src"), dest = folder(space, "dest"), other = folder(space, "other");
        File file = saveFile(src, "f.txt", "hello");
        nodeService.copy(new Integer[]{src}, dest, false);
        assertEquals("hello", read(dest, "src/f.txt"));
        // Copying the same folder again without cover gives src_1, and dest/src keeps its single
        // file.
        nodeService.copy(new Integer[]{src}, dest, false);
        assertEquals("hello", read(dest, "src_1/f.txt"));
        assertEquals(1, nodeService.getChildNodes(folder(dest, "src")).size());
        // With cover, copying f.txt into dest/src replaces the file that is there.
        nodeService.copy(new Integer[]{saveFile(other, "f.txt", "newer").getId()}, folder(dest, "src"), true);
        assertEquals("newer", read(dest, "src/f.txt"));
        // A move without cover onto an existing name is skipped without an error, and the file
        // stays in src.
        nodeService.move(new Integer[]{file.getId()}, other, false);
        assertEquals(src, nodeService.getNode(file.getId()).getParentId());
        nodeService.move(new Integer[]{file.getId()}, other, true);
        assertEquals("hello", read(other, "f.txt"));
        assertTrue(nodeService.getChildNodes(src).isEmpty());
    }

    @Test
    public void aMovedFolderTakesItsContentAndCoverMergesFolders() {
        Integer sales = space("ns-sales"), hr = space("ns-hr"), archive = folder(hr, "archive"), q2 = folder(sales, "2026/q2");
        saveFile(folder(sales, "2026/q2/w1"), "plan.txt", "plan");
        // Moving q2 to another space takes its subfolder w1 and the file inside it.
        nodeService.move(new Integer[]{q2}, archive, false);
        Integer plan = nodeService.getNode(archive, "q2/w1/plan.txt").getId();
        Integer sameDocs = folder(hr, "merge/docs"), hrMerge = nodeService.getNode(sameDocs).getParentId();
        saveFile(sameDocs, "a.txt", "old a");
        Integer docs = folder(sales, "merge/docs"), copied = folder(sales, "copy/docs");
        saveFile(docs, "a.txt", "new a");
        saveFile(docs, "b.txt", "b");
        // hr already holds merge/docs. Moving sales' docs there with cover merges the two folders:
        // a.txt is replaced and b.txt joins the existing folder.
        nodeService.move(new Integer[]{docs}, hrMerge, true);
        assertEquals("new a b", read(hrMerge, "docs/a.txt") + " " + read(sameDocs, "b.txt"));
        saveFile(copied, "a.txt", "newer a");
        saveFile(copied, "c.txt", "c");
        // A copy with cover merges in the same way, and hrMerge still holds one docs folder.
        nodeService.copy(new Integer[]{copied}, hrMerge, true);
        assertEquals(1, nodeService.getChildNodes(hrMerge).size());
        assertTrue(nodeService.getChildNodes(folder(sales, "merge")).isEmpty());
        nodeService.clearAll();
        // After clearAll the moved file reports hr as its space, is found only by a search in hr,
        // and is covered by the token of archive.
        assertEquals(hr, nodeService.getSpace(plan).getId());
        assertEquals(plan, nodeService.search(hr, "plan").get(0).getId());
        assertTrue(nodeService.search(sales, "plan").isEmpty());
        assertTrue(nodeService.hasPermission(nodeService.getToken(nodeService.getNode(archive)), plan));
        assertEquals("newer a c", read(sameDocs, "a.txt") + " " + read(sameDocs, "c.txt"));
        // The merged docs now hold a, b and c, while the source of the copy keeps "newer a".
        assertEquals(3, nodeService.getChildNodes(sameDocs).size());
        assertEquals("newer a", read(copied, "a.txt"));
    }

    @Test
    public void zipAndUnzip() {
        Integer space = space("ns-zip"), docs = folder(space, "docs");
        saveFile(folder(space, "docs/sub"), "b.txt", "BB");
        File top = saveFile(space, "top.txt", "TOP");
        // Zips a folder and a top-level file together into all.zip at the space root.
        nodeService.zip(new Integer[]{docs, top.getId()}, space, "all.zip");
        Integer zip = nodeService.getChildNode(space, "all.zip").getId();
        nodeService.unzip(zip, "out", false);
        assertEquals("BB", read(space, "out/docs/sub/b.txt"));
        fileService.save((File) nodeService.getNode(space, "out/top.txt"), "changed");
        // Unzipping again without cover keeps the changed file; with cover it restores "TOP".
        nodeService.unzip(zip, "out", false);
        assertEquals("changed", read(space, "out/top.txt"));
        nodeService.unzip(zip, "out", true);
        assertEquals("TOP", read(space, "out/top.txt"));
        nodeService.remove(top.getId());
        // With a null path the entries land at the space root, so the removed top.txt comes back.
        nodeService.unzip(zip, null, false);
        assertEquals("TOP", read(space, "top.txt"));
        File gone = saveFile(space, "gone.txt", "G");
        // Deletes the content on disk so that zipping this node must fail.
        assertTrue(fileService.getFile(gone).delete());
        try {
            nodeService.zip(new Integer[]{gone.getId()}, space, "broken.zip");
            fail();
        } catch (FileIOException expected) {
        }
        // The failed zip leaves no broken.zip node behind.
        assertFalse(nodeService.isNodeNameUsed(space, "broken.zip"));
    }

    @Test
    public void aTokenAndAMoveStayInTheirOwnFolder() {
        Integer one = space("ns-slip-one"), a = folder(one, "a"), below = folder(one, "b/sub");
        String token = nodeService.getToken(nodeService.getNode(one));
        assertTrue(nodeService.hasPermission(token, a));
        // A space token covers folders inside its own space and not folders of another space.
        assertFalse(nodeService.hasPermission(token, folder(space("ns-slip-two"), "x")));
        // A move to a deeper folder in the same space goes through.
        nodeService.move(new Integer[]{a}, below, false);
        assertEquals(below, nodeService.getNode(a).getParentId());
    }

    @Test
    public void spaceUsageSurvivesAReload() {
        nodeService.createWorkSpace("ns-slip-used", null, 100L, null, null);
        // %60s pads "x" to 60 characters, which is 60 bytes.
        saveFile(space("ns-slip-used"), "sixty.txt", String.format("%60s", "x"));
        nodeService.clearAll();
        // After the reload the 60 bytes still count, so 40 more, reaching 100, are refused.
        assertFalse(nodeService.hasCapacity(nodeService.getWorkSpace("ns-slip-used"), 40));
    }
}
