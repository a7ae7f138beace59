package com.alnerex.fileCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnerex.fileCenter.ex.NodeExistsException;
import com.alnerex.fileCenter.ex.NodeNotFoundException;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.service.impl.NodeServiceImpl;

import java.util.List;

import org.junit.Test;

public class NodeServiceTest extends AppTestSupport {

    private static NodeServiceImpl impl() {
        return (NodeServiceImpl) nodeService;
    }

    private static Node folder(Space space, String path) {
        return nodeService.getNode(space.getId(), path, true);
    }

    @Test
    public void spacesAndTheirUsage() {
        Space work = space("ns-work");
        assertEquals(work.getId(), nodeService.getWorkSpace("ns-work", true).getId());
        try {
            nodeService.getWorkSpace("ns-none");
            fail();
        } catch (NodeNotFoundException expected) {
        }
        PersonalSpace personal = new PersonalSpace();
        personal.setName("carol");
        personal.setOwner("carol");
        Space saved = (Space) nodeService.save(personal);
        assertEquals(saved.getId(), nodeService.getPersonalSpace("carol").getId());
        assertEquals(saved.getId(), nodeService.getSpace(folder(saved, "a/b").getId()).getId());

        Space limited = impl().createWorkSpace("ns-limited", null, 100L, null, null);
        File file = saveFile(limited.getId(), "f.txt", "0123456789");
        assertEquals(10, nodeService.getSpace(limited.getId()).getUsedSize());
        file.setSize(25);
        nodeService.save(file);
        Space space = nodeService.getSpace(limited.getId());
        assertEquals(25, space.getUsedSize());
        assertTrue(nodeService.hasCapacity(space, 74));
        assertFalse(nodeService.hasCapacity(space, 75));
        assertTrue(nodeService.hasCapacity(work, Integer.MAX_VALUE));
        nodeService.remove(file.getId());
        assertEquals(0, nodeService.getSpace(limited.getId()).getUsedSize());
    }

    @Test
    public void tokens() {
        Space space = space("ns-tokens");
        String token = nodeService.getToken(space);
        assertEquals(token, nodeService.getToken(space));
        String readOnly = impl().getToken(space, false);
        assertTrue(nodeService.isWriteable(token));
        assertFalse(nodeService.isWriteable(readOnly));
        assertEquals(space.getId(), impl().getTokenRoot(readOnly));
        Node inside = folder(space, "x/y");
        assertTrue(nodeService.hasPermission(readOnly, inside.getId()));
        assertFalse(nodeService.hasPermission("1AAAAAAAAAAAA", inside.getId()));
        // a token with less than 90 minutes left is not handed out again
        String hour = impl().getToken(space, 3600);
        assertNotEquals(hour, impl().getToken(space, 3600));
    }

    @Test
    public void tree() {
        Space space = space("ns-tree");
        Node c = folder(space, "a\\b/c");
        assertEquals(c.getId(), nodeService.getNode(space.getId(), "/a/b/c/").getId());
        Node a = nodeService.getNode(space.getId(), "a");
        Node b = nodeService.getChildNode(a.getId(), "b");
        saveFile(b.getId(), "one.txt", "1");
        saveFile(c.getId(), "two.txt", "22");
        saveFile(c.getId(), "three.txt", "333");
        assertEquals(2, nodeService.getChildNodes(b.getId()).size());
        assertEquals(5, nodeService.getAllChildNodes(a.getId()).size());
        assertEquals(3, nodeService.getAllChildFilesCount(a.getId()));
        List<File> page = nodeService.getAllChildFile(a.getId(), 1, 1);
        assertEquals("three.txt", page.get(0).getName());
        assertEquals("three.txt", nodeService.search(a.getId(), "hre").get(0).getName());
        List<Node> path = nodeService.getPath(c.getId());
        assertEquals("c", path.get(0).getName());
        assertEquals("a", path.get(2).getName());
        assertEquals(3, path.size());

        File same = new File();
        same.setParentId(b.getId());
        same.setName("one.txt");
        assertEquals("one_1.txt", nodeService.save(same, true).getName());
        try {
            nodeService.createNode(b.getId(), "c");
            fail();
        } catch (NodeExistsException expected) {
        }
        nodeService.clearAll();
        assertEquals(3, nodeService.getChildNodes(b.getId()).size());
        nodeService.remove(a.getId());
        assertTrue(nodeService.getAllChildNodes(space.getId()).isEmpty());
        try {
            nodeService.getNode(c.getId());
            fail();
        } catch (NodeNotFoundException expected) {
        }
    }

    @Test
    public void copyAndMove() {
        Space space = space("ns-copy");
        Node src = folder(space, "src"), dest = folder(space, "dest"), other = folder(space, "other");
        File file = saveFile(src.getId(), "f.txt", "hello");
        nodeService.copy(new Integer[]{src.getId()}, dest.getId(), false);
        File copy = (File) nodeService.getNode(dest.getId(), "src/f.txt");
        assertEquals("hello", read(copy));
        nodeService.copy(new Integer[]{file.getId()}, copy.getParentId(), false);
        assertEquals(2, nodeService.getChildNodes(copy.getParentId()).size());
        File newer = saveFile(other.getId(), "f.txt", "newer");
        nodeService.copy(new Integer[]{newer.getId()}, copy.getParentId(), true);
        assertEquals("newer", read((File) nodeService.getNode(dest.getId(), "src/f.txt")));

        nodeService.move(new Integer[]{file.getId()}, other.getId(), false);
        assertEquals(src.getId(), nodeService.getNode(file.getId()).getParentId());
        nodeService.move(new Integer[]{file.getId()}, other.getId(), true);
        assertEquals("hello", read((File) nodeService.getNode(other.getId(), "f.txt")));
        assertTrue(nodeService.getChildNodes(src.getId()).isEmpty());
        nodeService.move(new Integer[]{other.getId()}, src.getId(), false);
        assertEquals("hello", read((File) nodeService.getNode(src.getId(), "other/f.txt")));
    }

    @Test
    public void zipAndUnzip() {
        Space space = space("ns-zip");
        Node docs = folder(space, "docs");
        saveFile(docs.getId(), "a.txt", "A");
        saveFile(folder(space, "docs/sub").getId(), "b.txt", "BB");
        File top = saveFile(space.getId(), "top.txt", "TOP");
        nodeService.zip(new Integer[]{docs.getId(), top.getId()}, space.getId(), "all.zip");
        try {
            nodeService.zip(new Integer[]{top.getId()}, space.getId(), "all.zip");
            fail();
        } catch (NodeExistsException expected) {
        }
        File zip = (File) nodeService.getChildNode(space.getId(), "all.zip");
        assertTrue(zip.getSize() > 0);
        nodeService.unzip(zip.getId(), "out", false);
        assertEquals("BB", read((File) nodeService.getNode(space.getId(), "out/docs/sub/b.txt")));
        File unzipped = (File) nodeService.getNode(space.getId(), "out/top.txt");
        assertEquals("TOP", read(unzipped));
        fileService.save(unzipped, "changed");
        nodeService.unzip(zip.getId(), "out", false);
        assertEquals("changed", read((File) nodeService.getNode(space.getId(), "out/top.txt")));
        nodeService.unzip(zip.getId(), "out", true);
        assertEquals("TOP", read((File) nodeService.getNode(space.getId(), "out/top.txt")));
        nodeService.remove(docs.getId());
        nodeService.unzip(zip.getId(), null, false);
        assertEquals("A", read((File) nodeService.getNode(space.getId(), "docs/a.txt")));
    }

    @Test
    public void tokenOfOneWorkSpaceDoesNotReachAnother() {
        Space one = space("ns-slip-one"), two = space("ns-slip-two");
        String token = nodeService.getToken(one);
        assertTrue(nodeService.hasPermission(token, saveFile(one.getId(), "mine.txt", "m").getId()));
        assertFalse(nodeService.hasPermission(token, saveFile(two.getId(), "theirs.txt", "t").getId()));
    }

    @Test
    public void moveIntoAFolderBelowASibling() {
        Space space = space("ns-slip-move");
        Node a = folder(space, "a"), below = folder(space, "b/sub");
        nodeService.move(new Integer[]{a.getId()}, below.getId(), false);
        assertEquals(below.getId(), nodeService.getNode(a.getId()).getParentId());
        nodeService.copy(new Integer[]{folder(space, "c").getId()}, below.getId(), false);
        nodeService.getChildNode(below.getId(), "c");
    }

    @Test
    public void spaceUsageSurvivesAReload() {
        Space space = impl().createWorkSpace("ns-slip-used", null, 100L, null, null);
        saveFile(space.getId(), "sixty.txt", String.format("%60s", "x"));
        nodeService.clearAll();
        Space reloaded = nodeService.getWorkSpace("ns-slip-used");
        assertEquals(60, reloaded.getUsedSize());
        assertFalse(nodeService.hasCapacity(reloaded, 40));
    }
}
