/*
 * Exercises the file web controller end to end through mock servlet requests, where each response
 * is read as JSON, as plain text or as the name of the JSP it forwards to. Most tests upload
 * through the helpers below, which post a multipart part named "file" and, for the node form, add
 * the target node id and that node's token. The tests then check the stored node through
 * nodeService, download it again through /file/get.do, or check the error type the upload returns.
 * Covered cases are client-specific answer formats, access by token, scope and signed-in user,
 * list order and thumbnails, and the preview life cycle.
 */
package com.alnerex.fileCenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alnerex.fileCenter.model.PreviewFile;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.NodeImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

public class FileControllerTest extends AppTestSupport {

    /**
     * Posts one multipart file to path and returns the raw body; params are passed on to call as
     * alternating name and value pairs.
     */
    private static String upload(String path, String name, Object content, Object... params) throws Exception {
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        request.setMethod("POST");
        request.setRequestURI(path);
        // A byte[] is sent unchanged and a String is sent as its UTF-8 bytes; any other content
        // type fails the cast.
        byte[] bytes = content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8");
        // The part is named "file" with the given original name and no content type.
        request.addFile(new MockMultipartFile("file", name, null, bytes));
        return call(request, params).getContentAsString();
    }

    /**
     * Uploads into node nid and parses the answer as JSON; the caller gives only the extra
     * options.
     */
    private static JSONObject upload(Integer nid, String name, Object content, Object... params) throws Exception {
        // Makes room for two more pairs. For example, params {"rename", true} become {"nid", nid,
        // "rename", true, "token", token(nid)}, which is 2 + 4 = 6 entries.
        Object[] all = new Object[params.length + 4];
        all[0] = "nid";
        all[1] = nid;
        System.arraycopy(params, 0, all, 2, params.length);
        all[params.length + 2] = "token";
        // The write token for the target node always goes last, so callers never pass it
        // themselves.
        all[params.length + 3] = token(nid);
        return JSON.parseObject(upload("/file/upload.do", name, content, all));
    }

    /** The token the program that embeds the file center hands out for a node. */
    private static String token(Integer nid) {
        // A bare NodeImpl that carries only the id is enough for getToken here; the node is not
        // loaded first.
        NodeImpl node = new NodeImpl();
        node.setId(nid);
        return nodeService.getToken(node);
    }

    private static JSONObject json(String path, Object... params) throws Exception {
        return JSON.parseObject(get(path, params).getContentAsString());
    }

    /**
     * Reads file.id from an upload answer; a multi upload answers with a "files" array and has no
     * "file" object, so it cannot be used with this helper.
     */
    private static Integer id(JSONObject answer) {
        return answer.getJSONObject("file").getInteger("id");
    }

    private static MockHttpServletResponse file(Object... params) throws Exception {
        return get("/file/get.do", params);
    }

    private static String view(MockHttpServletResponse response) {
        return response.getForwardedUrl().replaceAll(".*/|\\.jsp", "");
    }

    @Test
    public void uploadIntoAPathAndDownload() throws Exception {
        Integer space = space("web-upload");
        // The path option creates in/sub below the space, userId becomes the owner, and desc
        // becomes the description.
        upload(space, "a.bin", "0123456789", "path", "in/sub", "desc", "notes", "userId", "dave");
        File file = (File) nodeService.getNode(space, "in/sub/a.bin");
        assertEquals("dave notes", file.getOwner() + " " + file.getDescription());
        MockHttpServletResponse download = file("fid", file.getId());
        assertEquals("0123456789", download.getContentAsString());
        // A plain download is sent as an attachment.
        assertTrue(download.getHeader("Content-Disposition").toString().startsWith("attachment"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/file/get.do");
        request.addHeader("Range", "bytes=4-");
        MockHttpServletResponse partial = call(request, "fid", file.getId());
        // For 10 bytes, "bytes=4-" means offsets 4 through the last index 9, so the answer is 206
        // with Content-Range 4-9/10 and the body 456789.
        assertEquals("206 bytes 4-9/10 456789", partial.getStatus() + " " + partial.getHeader("Content-Range") + " " + partial.getContentAsString());
        request = new MockHttpServletRequest("GET", "/file/get.do");
        // A date one minute ahead of now is later than any modification time, so the server
        // answers 304 Not Modified.
        request.addHeader("If-Modified-Since", System.currentTimeMillis() + 60000);
        assertEquals(304, call(request, "fid", file.getId()).getStatus());
    }

    @Test
    public void uploadOptionsAndClients() throws Exception {
        Integer nid = space("web-clients");
        upload(nid, "a.txt", "first");
        // With rename a clashing name gets a suffix: a.txt becomes a_1.txt, and the original keeps
        // "first".
        assertEquals("a_1.txt", upload(nid, "a.txt", "2", "rename", true).getJSONObject("file").getString("name"));
        // With cover the existing a.txt is overwritten, so downloading the returned id gives
        // "third".
        assertEquals("third", file("fid", id(upload(nid, "a.txt", "third", "cover", true))).getContentAsString());
        // With multi the answer lists the uploaded files under "files" rather than "file".
        assertEquals(1, upload(nid, "m.txt", "m", "multi", true).getJSONArray("files").size());
        // Three client formats: "js" wraps the JSON in a call to the callBack name, "fck" answers
        // with OnUploadCompleted and the download URL, and "ke" answers with an error/url object.
        String js = upload("/file/upload.do", "j.txt", "j", "nid", nid, "client", "js", "callBack", "done", "token", token(nid))
                + upload("/file/upload.do", "f.txt", "f", "nid", nid, "client", "fck", "token", token(nid))
                + upload("/file/upload.do", "k.txt", "k", "nid", nid, "client", "ke", "dir", "ke", "token", token(nid));
        assertTrue(js, js.contains(").done({") && js.contains("\"name\":\"j.txt\"") && js.contains("OnUploadCompleted(0,'/file/get.do?fid=")
                && js.contains("{\"error\":0,\"url\":\"/file/get.do?fid="));
        // A name holding both quote kinds and a closing script tag is uploaded four times through
        // fck, js and the default answer. The repeats use the same name with neither rename nor
        // cover, so the answers come from both the first upload and the name clash.
        String odd = "q'\"</script>.txt", answers = upload("/file/upload.do", odd, "1", "nid", nid, "client", "fck", "token", token(nid))
                + upload("/file/upload.do", odd, "2", "nid", nid, "client", "fck", "token", token(nid))
                + upload("/file/upload.do", odd, "3", "nid", nid, "client", "js", "token", token(nid))
                + upload("/file/upload.do", odd, "4", "nid", nid, "token", token(nid));
        // Every answer must carry the name single-quoted, with ' and " backslash-escaped and "</"
        // written as "<\/", and the raw "</script>.txt" may never appear.
        assertTrue(answers, answers.contains("'q\\'\\\"<\\/script>.txt'") && !answers.contains("</script>.txt"));
        String ke = upload("/file/upload.do", odd, "5", "nid", nid, "client", "ke", "token", token(nid));
        // The ke answer must give back the exact name once parsed as JSON, yet its raw text may
        // hold no "<" at all.
        assertTrue(ke, JSON.parseObject(ke).getString("message").contains(odd) && !ke.contains("<"));
        MockMultipartHttpServletRequest broken = new MockMultipartHttpServletRequest();
        broken.setMethod("POST");
        broken.setRequestURI("/file/upload.do");
        // This part reports a name and size, but it throws as soon as its stream is read.
        broken.addFile(new MockMultipartFile("file", "a.txt", null, "lost".getBytes()) {
            @Override
            public InputStream getInputStream() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // The call must not throw out of the test. It tries to cover a.txt with content that can
        // never be read.
        call(broken, "nid", nid, "cover", true, "token", token(nid));
        // After the pause a.txt must still hold "third", so a failed read must not truncate or
        // replace the covered file.
        Thread.sleep(500);
        assertEquals("third", read(nid, "a.txt"));
    }

    @Test
    public void uploadErrors() throws Exception {
        // A work space limited to 10 bytes, so that a later upload can go over it.
        Integer space = nodeService.createWorkSpace("web-errors", null, 10L, null, null).getId();
        upload(space, "a.txt", "a");
        nodeService.createNode(space, "folder");
        // Each case expects its own type code: 2 when the name already exists without cover or
        // rename, 1 for a node id that does not exist, 4 when the space would go over its limit,
        // and 5 when cover targets a folder.
        assertEquals(2, upload(space, "a.txt", "a").getIntValue("type"));
        assertEquals(1, upload(99999, "a.txt", "a").getIntValue("type"));
        // The space already holds "a" (1 byte), so 10 more bytes make 11, over the 10 allowed.
        assertEquals(4, upload(space, "big.txt", "0123456789").getIntValue("type"));
        assertEquals(5, upload(space, "folder", "a", "cover", true).getIntValue("type"));
        String readOnly = nodeService.getToken(nodeService.getNode(space), false), otherNode = token(space("web-other"));
        // Every upload is refused with an exception: one has no token, one has a read-only token
        // of the space, and one has a write token of a different space.
        for (Object[] params : new Object[][]{{"nid", space}, {"nid", space, "token", readOnly}, {"nid", space, "token", otherNode}}) {
            try {
                upload("/file/upload.do", "b.txt", "b", params);
                // fail() throws an AssertionError, which is not an Exception, so the catch below
                // cannot swallow it.
                fail();
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void uploadByProid() throws Exception {
        // The upload names only a proid and the token of the WORK_FLOW_STUFF space; the file must
        // land at P-7/p.txt in that space.
        JSONObject answer = JSON.parseObject(upload("/file/uploadByProid.do", "p.txt", "p", "proid", "P-7", "token", token(space("WORK_FLOW_STUFF"))));
        assertEquals(id(answer), nodeService.getNode(space("WORK_FLOW_STUFF"), "P-7/p.txt").getId());
    }

    @Test
    public void checkAndList() throws Exception {
        Integer nid = space("web-list");
        upload(nid, "b.txt", "b", "path", "docs");
        upload(nid, "a.txt", "a", "path", "docs");
        upload(nid, "c.txt", "c", "path", "docs/deeper");
        // The name parameter is repeated. The answer maps only names that exist: the file a.txt to
        // true, the folder deeper to false, and x not at all.
        JSONObject check = json("/file/check.do", "nid", nid, "path", "docs", "name", "a.txt", "name", "deeper", "name", "x");
        assertEquals(JSON.parseObject("{\"a.txt\":true,\"deeper\":false}"), check);
        JSONObject list = json("/file/list.do", "fid", nid, "path", "docs");
        // docs holds a.txt, b.txt and the folder deeper, but total is 2, so only files are
        // counted. By default a.txt comes before b.txt, which was uploaded earlier.
        assertEquals(2, list.getIntValue("total"));
        assertEquals("a.txt", list.getJSONArray("items").getJSONObject(0).getString("name"));
        // With all, files from the whole tree are counted: a.txt, b.txt and c.txt.
        assertEquals(3, json("/file/list.do", "fid", nid, "all", true).getIntValue("total"));
        // Sorting by update_time puts b.txt first, because it was uploaded before a.txt.
        System.setProperty("viewFileList.field", "update_time");
        try {
            list = json("/file/list.do", "fid", nid, "path", "docs");
            assertEquals("b.txt", list.getJSONArray("items").getJSONObject(0).getString("name"));
        } finally {
            // Cleared in finally so the default order comes back for other tests even if the
            // assertion fails.
            System.clearProperty("viewFileList.field");
        }
    }

    @Test
    public void viewsAndThumbnails() throws Exception {
        Integer nid = space("web-views"), text = id(upload(nid, "t.log", "<b>plain</b>"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/file/get.do");
        // type=text forwards to the text view and puts the stored content, unescaped, into the
        // request attribute "content".
        assertEquals("text", view(call(request, "fid", text, "type", "text")));
        assertEquals("<b>plain</b>", request.getAttribute("content"));
        assertEquals("print", view(get("/file/print.do", "fid", text)));
        // uploadExe takes a node id as fid and forwards to the fileUploadExe view.
        assertEquals("fileUploadExe", view(get("/file/uploadExe.do", "fid", nid)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        Integer image = id(upload(nid, "p.png", png.toByteArray()));
        // The thumbnail is asked for twice, and a repeat request must also answer an image that is
        // 60 pixels wide.
        for (int i = 0; i < 2; i++) {
            byte[] micro = file("fid", image, "type", "micro", "previewSize", 60).getContentAsByteArray();
            assertEquals(60, ImageIO.read(new ByteArrayInputStream(micro)).getWidth());
        }
        // A file that is not an image gets no thumbnail; it is redirected to a fixed icon.
        assertEquals("/images/icon/big/jpg.gif", file("fid", text, "type", "micro").getRedirectedUrl());
    }

    @Test
    public void scopeOneNeedsAToken() throws Exception {
        Integer space = space("web-scope");
        File file = saveFile(space, "s.txt", "scoped");
        // Scope 1 is set on the stored file and saved, so downloading it needs a token.
        file.setScope(1);
        nodeService.save(file);
        nodeService.clearAll();
        try {
            // Without a token the download must throw.
            file("fid", file.getId());
            fail();
        } catch (Exception expected) {
        }
        // The token of the space that holds the file is enough to download it.
        String token = nodeService.getToken(nodeService.getNode(space));
        assertEquals("scoped", file("fid", file.getId(), "token", token).getContentAsString());
    }

    @Test
    public void personalSpaceNeedsASignedInUser() throws Exception {
        // A folder inside erin's personal space, filled through the upload helper with that
        // folder's token.
        Integer folder = nodeService.createNode(personalSpace("erin"), "docs").getId();
        Integer fid = id(upload(folder, "e.txt", "mine"));
        // An anonymous list of the folder is empty rather than an error, while an anonymous
        // download throws.
        assertEquals("{\"items\":[],\"total\":0}", get("/file/list.do", "fid", folder).getContentAsString());
        try {
            file("fid", fid);
            fail();
        } catch (Exception expected) {
        }
        MockHttpServletRequest download = new MockHttpServletRequest("GET", "/file/get.do");
        // Signed in as the owner, the download succeeds.
        download.setRemoteUser("erin");
        assertEquals("mine", call(download, "fid", fid).getContentAsString());
        MockHttpServletRequest other = new MockHttpServletRequest("GET", "/file/list.do");
        other.setRemoteUser("frank");
        // Another signed-in user sees an empty list, and the download after this throws for that
        // user too.
        assertEquals("{\"items\":[],\"total\":0}", call(other, "fid", folder).getContentAsString());
        try {
            other = new MockHttpServletRequest("GET", "/file/get.do");
            other.setRemoteUser("frank");
            call(other, "fid", fid);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void previewRoundTrip() throws Exception {
        Integer nid = space("web-preview"), fid = id(upload(nid, "report.pdf", "%PDF report"));
        // Before any preview exists, type=preview forwards to the converting view.
        assertEquals("converting", view(file("fid", fid, "type", "preview")));
        // preview.do needs a token: without one it throws, and with the token of the file node it
        // returns the source bytes.
        try {
            get("/file/preview.do", "fid", fid);
            fail();
        } catch (Exception expected) {
        }
        assertEquals("%PDF report", get("/file/preview.do", "fid", fid, "token", token(fid)).getContentAsString());
        // Builds a preview archive with one page, 0.htm, and posts it back through preview.do as
        // the converted result.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(archive);
        zip.putNextEntry(new ZipEntry("0.htm"));
        zip.write("<p>report</p>".getBytes());
        zip.close();
        upload("/file/preview.do", "preview.zip", archive.toByteArray(), "fid", fid, "token", token(fid));
        assertEquals("preview", view(file("fid", fid, "type", "preview")));
        // Once the archive is stored, type=preview forwards to the preview view, and page picks
        // one entry out of the archive.
        assertEquals("<p>report</p>", file("fid", fid, "type", "preview", "page", "0.htm").getContentAsString());
        String open = "";
        // Lists the open descriptors of this process through /proc/self/fd, which Linux provides.
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles())
            open += fd.getCanonicalPath() + " ";
        // Serving the page must leave the stored preview file closed.
        assertFalse(open.contains(fileService.getFile(new PreviewFile((File) nodeService.getNode(fid))).getCanonicalPath()));
        Integer xls = id(upload(nid, "sheet.xls", "cells"));
        upload("/file/preview.do", "preview.zip", archive.toByteArray(), "fid", xls, "token", token(xls));
        // For an .xls file the same call returns the stored archive bytes as they are, rather than
        // forwarding to a view.
        assertArrayEquals(archive.toByteArray(), file("fid", xls, "type", "preview").getContentAsByteArray());
        File missing = (File) nodeService.getNode(fid);
        // Deletes both the preview and the original from disk; type=preview then forwards to
        // notExists.
        assertTrue(fileService.getFile(new PreviewFile(missing)).delete() && fileService.getFile(missing).delete());
        assertEquals("notExists", view(file("fid", fid, "type", "preview")));
        // With a limit of 9 bytes, a 10-byte .doc forwards to overSize.
        fileService.setPicturePreviewMaxSize(9);
        assertEquals("overSize", view(file("fid", id(upload(nid, "big.doc", "0123456789")), "type", "preview")));
        // Sets the limit back to 20971520 bytes, which is 20 × 1024 × 1024, for later tests.
        fileService.setPicturePreviewMaxSize(20971520);
    }
}
