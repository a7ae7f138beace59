package com.alnerex.fileCenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.PreviewFile;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.service.impl.FileStoreServiceImpl;
import com.alnerex.fileCenter.service.impl.NodeServiceImpl;
import com.alnerex.fileCenter.web.FileController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

public class FileControllerTest extends AppTestSupport {

    private static MockHttpServletResponse upload(String path, String name, byte[] content, String... params) throws Exception {
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        request.setMethod("POST");
        request.setRequestURI(path);
        request.addFile(new MockMultipartFile("file", name, null, content));
        return call(request, params);
    }

    private static JSONObject uploadJson(Integer nodeId, String name, String content, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "nid";
        all[1] = String.valueOf(nodeId);
        System.arraycopy(params, 0, all, 2, params.length);
        return JSON.parseObject(upload("/file/upload.do", name, content.getBytes("UTF-8"), all).getContentAsString());
    }

    private static Integer uploadedId(JSONObject answer) {
        return answer.getJSONObject("file").getInteger("id");
    }

    @Test
    public void uploadIntoAPathAndDownload() throws Exception {
        Space space = space("web-upload");
        JSONObject answer = uploadJson(space.getId(), "a.bin", "0123456789", "path", "in/sub", "desc", "notes",
                "viewName", "A", "userId", "dave");
        assertEquals(0, answer.getIntValue("type"));
        File file = (File) nodeService.getNode(space.getId(), "in/sub/a.bin");
        assertEquals("dave", file.getOwner());
        assertEquals("notes", file.getDescription());
        String fid = String.valueOf(file.getId());

        MockHttpServletResponse download = get("/file/get.do", "fid", fid);
        assertEquals("0123456789", download.getContentAsString());
        assertTrue(((String) download.getHeader("Content-Disposition")).startsWith("attachment"));
        MockHttpServletRequest range = new MockHttpServletRequest("GET", "/file/get.do");
        range.addHeader("Range", "bytes=4-");
        MockHttpServletResponse partial = call(range, "fid", fid);
        assertEquals(206, partial.getStatus());
        assertEquals("bytes 4-9/10", partial.getHeader("Content-Range"));
        assertEquals("456789", partial.getContentAsString());
        MockHttpServletRequest since = new MockHttpServletRequest("GET", "/file/get.do");
        since.addHeader("If-Modified-Since", System.currentTimeMillis() + 60000);
        assertEquals(304, call(since, "fid", fid).getStatus());
    }

    @Test
    public void uploadOptionsAndClients() throws Exception {
        Integer nid = space("web-clients").getId();
        uploadJson(nid, "a.txt", "first");
        assertEquals("a_1.txt", uploadJson(nid, "a.txt", "second", "rename", "true").getJSONObject("file").getString("name"));
        Integer covered = uploadedId(uploadJson(nid, "a.txt", "third", "cover", "true"));
        assertEquals("third", get("/file/get.do", "fid", String.valueOf(covered)).getContentAsString());
        JSONObject multi = JSON.parseObject(upload("/file/upload.do", "m.txt", "m".getBytes(), "nid", "" + nid, "multi", "true").getContentAsString());
        assertEquals(1, multi.getJSONArray("files").size());

        String js = upload("/file/upload.do", "j.txt", "j".getBytes(), "nid", "" + nid, "client", "js", "callBack", "done").getContentAsString();
        assertTrue(js, js.contains(").done({") && js.contains("\"name\":\"j.txt\""));
        String fck = upload("/file/upload.do", "f.txt", "f".getBytes(), "nid", "" + nid, "client", "fck").getContentAsString();
        assertTrue(fck, fck.contains("OnUploadCompleted(0,'/file/get.do?fid=") && fck.contains("'f.txt')"));
        String ke = upload("/file/upload.do", "k.txt", "k".getBytes(), "nid", "" + nid, "client", "ke", "dir", "ke").getContentAsString();
        assertTrue(ke, ke.startsWith("{\"error\":0,\"url\":\"/file/get.do?fid="));
        String keAgain = upload("/file/upload.do", "k.txt", "k".getBytes(), "nid", "" + nid, "client", "ke", "dir", "ke").getContentAsString();
        assertTrue(keAgain, keAgain.startsWith("{\"error\":1,\"message\":"));
    }

    @Test
    public void uploadErrors() throws Exception {
        Space space = ((NodeServiceImpl) nodeService).createWorkSpace("web-errors", null, 10L, null, null);
        uploadJson(space.getId(), "a.txt", "a");
        nodeService.createNode(space.getId(), "folder");
        assertEquals(2, uploadJson(space.getId(), "a.txt", "a").getIntValue("type"));
        assertEquals(1, uploadJson(99999, "a.txt", "a").getIntValue("type"));
        assertEquals(4, uploadJson(space.getId(), "big.txt", "0123456789").getIntValue("type"));
        assertEquals(5, uploadJson(space.getId(), "folder", "a", "cover", "true").getIntValue("type"));
        String readOnly = ((NodeServiceImpl) nodeService).getToken(space, false);
        try {
            uploadJson(space.getId(), "b.txt", "b", "token", readOnly);
            fail();
        } catch (Exception expected) {
        }
        assertEquals(0, uploadJson(space.getId(), "b.txt", "b", "token", nodeService.getToken(space)).getIntValue("type"));
    }

    @Test
    public void uploadByProid() throws Exception {
        JSONObject answer = JSON.parseObject(upload("/file/uploadByProid.do", "p.txt", "p".getBytes(), "proid", "P-7").getContentAsString());
        assertEquals(0, answer.getIntValue("type"));
        Space stuff = nodeService.getWorkSpace(FileController.WORK_FLOW_STUFF);
        assertEquals(uploadedId(answer), nodeService.getNode(stuff.getId(), "P-7/p.txt").getId());
    }

    @Test
    public void checkAndList() throws Exception {
        Integer nid = space("web-list").getId();
        uploadJson(nid, "b.txt", "b", "path", "docs");
        uploadJson(nid, "a.txt", "a", "path", "docs");
        uploadJson(nid, "c.txt", "c", "path", "docs/deeper");
        JSONObject check = JSON.parseObject(get("/file/check.do", "nid", "" + nid, "path", "docs", "name", "a.txt",
                "name", "deeper", "name", "none").getContentAsString());
        assertEquals(2, check.size());
        assertTrue(check.getBoolean("a.txt") && !check.getBoolean("deeper"));

        JSONObject list = JSON.parseObject(get("/file/list.do", "fid", "" + nid, "path", "docs").getContentAsString());
        assertEquals(2, list.getIntValue("total"));
        assertEquals("a.txt", list.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("docs", list.getJSONObject("node").getString("name"));
        assertEquals(3, JSON.parseObject(get("/file/list.do", "fid", "" + nid, "all", "true").getContentAsString()).getIntValue("total"));
        System.setProperty("viewFileList.field", "update_time");
        try {
            list = JSON.parseObject(get("/file/list.do", "fid", "" + nid, "path", "docs").getContentAsString());
            assertEquals("b.txt", list.getJSONArray("items").getJSONObject(0).getString("name"));
        } finally {
            System.clearProperty("viewFileList.field");
        }
    }

    @Test
    public void viewsAndThumbnails() throws Exception {
        Integer nid = space("web-views").getId();
        String text = "" + uploadedId(uploadJson(nid, "t.log", "<b>plain</b>"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/file/get.do");
        MockHttpServletResponse response = call(request, "fid", text, "type", "text");
        assertEquals("/WEB-INF/views/text.jsp", response.getForwardedUrl());
        assertEquals("<b>plain</b>", request.getAttribute("content"));
        assertEquals("/WEB-INF/views/print.jsp", get("/file/print.do", "fid", text).getForwardedUrl());
        request = new MockHttpServletRequest("GET", "/file/uploadExe.do");
        assertEquals("/WEB-INF/views/fileUploadExe.jsp", call(request, "fid", "" + nid).getForwardedUrl());
        assertEquals(nid, ((Node) request.getAttribute("node")).getId());
        assertEquals("http://localhost:8080", request.getAttribute("fileCenterUrl"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = "" + uploadedId(JSON.parseObject(upload("/file/upload.do", "p.png", png.toByteArray(), "nid", "" + nid).getContentAsString()));
        for (int i = 0; i < 2; i++) {
            MockHttpServletResponse micro = get("/file/get.do", "fid", image, "type", "micro", "previewSize", "60");
            assertEquals("image/png", micro.getContentType());
            BufferedImage thumbnail = ImageIO.read(new java.io.ByteArrayInputStream(micro.getContentAsByteArray()));
            assertEquals(60, thumbnail.getWidth());
        }
        assertEquals("/images/icon/big/jpg.gif", get("/file/get.do", "fid", text, "type", "micro").getRedirectedUrl());
    }

    @Test
    public void scopeOneNeedsAToken() throws Exception {
        Space space = space("web-scope");
        File file = saveFile(space.getId(), "s.txt", "scoped");
        file.setScope(1);
        nodeService.save(file);
        nodeService.clearAll();
        try {
            get("/file/get.do", "fid", "" + file.getId());
            fail();
        } catch (Exception expected) {
        }
        String token = nodeService.getToken(space);
        assertEquals("scoped", get("/file/get.do", "fid", "" + file.getId(), "token", token).getContentAsString());
    }

    @Test
    public void personalSpaceNeedsASignedInUser() throws Exception {
        PersonalSpace personal = new PersonalSpace();
        personal.setName("erin");
        personal.setOwner("erin");
        Node folder = nodeService.createNode(nodeService.save(personal).getId(), "docs");
        Integer fid = uploadedId(uploadJson(folder.getId(), "e.txt", "mine"));
        assertEquals(0, JSON.parseObject(get("/file/list.do", "fid", "" + folder.getId()).getContentAsString()).getIntValue("total"));
        try {
            get("/file/get.do", "fid", "" + fid);
            fail();
        } catch (Exception expected) {
        }
        MockHttpServletRequest list = new MockHttpServletRequest("GET", "/file/list.do");
        list.setRemoteUser("erin");
        assertEquals(1, JSON.parseObject(call(list, "fid", "" + folder.getId()).getContentAsString()).getIntValue("total"));
        MockHttpServletRequest download = new MockHttpServletRequest("GET", "/file/get.do");
        download.setRemoteUser("erin");
        assertEquals("mine", call(download, "fid", "" + fid).getContentAsString());
    }

    @Test
    public void previewRoundTrip() throws Exception {
        Integer nid = space("web-preview").getId();
        String fid = "" + uploadedId(uploadJson(nid, "report.pdf", "%PDF report"));
        assertEquals("/WEB-INF/views/converting.jsp", get("/file/get.do", "fid", fid, "type", "preview").getForwardedUrl());
        // the conversion server fetches the document and posts back its preview archive
        assertEquals("%PDF report", get("/file/preview.do", "fid", fid).getContentAsString());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(archive);
        zip.putNextEntry(new ZipEntry("0.htm"));
        zip.write("<p>report</p>".getBytes());
        zip.close();
        upload("/file/preview.do", "preview.zip", archive.toByteArray(), "fid", fid);
        assertEquals("/WEB-INF/views/preview.jsp", get("/file/get.do", "fid", fid, "type", "preview").getForwardedUrl());
        MockHttpServletResponse page = get("/file/get.do", "fid", fid, "type", "preview", "page", "0.htm");
        assertEquals("text/html", page.getContentType());
        assertEquals("<p>report</p>", page.getContentAsString());

        String xls = "" + uploadedId(uploadJson(nid, "sheet.xls", "cells"));
        upload("/file/preview.do", "preview.zip", archive.toByteArray(), "fid", xls);
        assertArrayEquals(archive.toByteArray(), get("/file/get.do", "fid", xls, "type", "preview").getContentAsByteArray());
        File missing = (File) nodeService.getNode(Integer.valueOf(fid));
        assertTrue(fileService.getFile(new PreviewFile(missing)).delete() && fileService.getFile(missing).delete());
        assertEquals("/WEB-INF/views/notExists.jsp", get("/file/get.do", "fid", fid, "type", "preview").getForwardedUrl());
    }

    @Test
    public void previewOfAnOverSizeDocument() throws Exception {
        String fid = "" + uploadedId(uploadJson(space("web-oversize").getId(), "big.doc", "0123456789"));
        ((FileStoreServiceImpl) fileService).setPicturePreviewMaxSize(9);
        try {
            assertEquals("/WEB-INF/views/overSize.jsp", get("/file/get.do", "fid", fid, "type", "preview").getForwardedUrl());
        } finally {
            ((FileStoreServiceImpl) fileService).setPicturePreviewMaxSize(20 * 1024 * 1024);
        }
    }
}
