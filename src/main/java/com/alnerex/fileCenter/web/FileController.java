/*
 * Serves a file store over HTTP: uploads into a folder node, existence checks, folder listings,
 * downloads with thumbnails, previews and byte ranges, and exchange of preview content with a
 * conversion server. Node records come from the inherited nodeService, stored bytes from
 * fileService, and mime types from mimeTypeService. Writing requests must pass checkWriteable with
 * a token before touching storage, while reads pass hasPermission, which only restricts personal
 * spaces. Both upload handlers run the same per-file loop and report through one result map whose
 * numeric "type" and "msg" keys are rendered in the format the "client" parameter asks for.
 */
package com.alnerex.fileCenter.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alnerex.config.AppConfig;
import com.alnerex.fileCenter.ComparatorNodes;
import com.alnerex.fileCenter.NodeHelper;
import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.ex.FileOverSizeException;
import com.alnerex.fileCenter.ex.NestedRuntimeException;
import com.alnerex.fileCenter.ex.NoPermissionException;
import com.alnerex.fileCenter.ex.NodeExistsException;
import com.alnerex.fileCenter.ex.NodeNotFoundException;
import com.alnerex.fileCenter.ex.SpaceExhaustException;
import com.alnerex.fileCenter.model.MicroFile;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.PreviewFile;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.service.FileStoreService;
import com.alnerex.fileCenter.service.MimeTypeService;
import com.alnerex.generic.security.Helper;
import com.alnerex.generic.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class FileController extends BaseController {
  protected static final Logger logger = LoggerFactory.getLogger(FileController.class);

  public static final String ACCESS_CONTROL_ALLOW_ORIGN = "Access-Control-Allow-Origin";
  /**
   * Name of the work space under which uploadByProid resolves the proid folder.
   */
  public static final String WORK_FLOW_STUFF = "WORK_FLOW_STUFF";

  @Autowired
  private MimeTypeService mimeTypeService;
  @Autowired
  private FileStoreService fileService;
  /**
   * Set only by setPreviewServerUrl; when true, get answers preview requests with a redirect
   * instead of rendering the preview itself.
   */
  private boolean useDocServer;

  /**
   * A null URL throws NullPointerException; the flag is a plain substring test, so any URL
   * containing "docserver" anywhere turns it on.
   */
  public void setPreviewServerUrl(String previewServerUrl) {
    this.useDocServer = previewServerUrl.contains("docserver");
  }

  /**
   * Stores each uploaded multipart file into the folder chosen by nid and the optional path, then
   * answers in the caller's format: a script calling back into the opener or parent frame for "js"
   * and "fck", a hand-built JSON object for "ke", and plain JSON otherwise. Any method other than
   * POST gets an empty response. Result "type" is 0 on success, and 1 to 5 for missing node, name
   * clash, I/O error, full space and any other failure.
   */
  @RequestMapping(produces = { "text/html; charset=utf-8" })
  public void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if("post".equals(request.getMethod().toLowerCase())) {
      String client = request.getParameter("client");
      String path = request.getParameter("path");
      // The "ke" client names its target folder with dir instead of path.
      if("ke".equals(client)) {
        path = request.getParameter("dir");
      }
      String callBack = request.getParameter("callBack");
      String desc = request.getParameter("desc");
      String viewName = request.getParameter("viewName");
      String userId = request.getParameter("userId");
      boolean cover = ServletRequestUtils.getBooleanParameter(request, "cover", false);
      boolean multi = ServletRequestUtils.getBooleanParameter(request, "multi", false);
      // auto rename duplicate file name
      boolean autoRename = ServletRequestUtils.getBooleanParameter(request, "rename", false);
      Integer nodeId = getNodeId(request);
      // Runs outside the try, so a permission failure propagates as an exception rather than
      // becoming an error code in the response.
      checkWriteable(request, nodeId);
      Map<String, Object> map = new HashMap<String, Object>();
      List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
      try {
        // With a path the folder is resolved below nid; nodeId is then rebound to it, so the
        // same-name lookup and the response work on the resolved folder.
        Node node = StringUtils.isNotBlank(path) ? nodeService.getNode(nodeId, path, true) : nodeService.getNode(nodeId);
        nodeId = node.getId();
        Space space = nodeService.getSpace(nodeId);
        MultipartHttpServletRequest multipartRequest = ((MultipartHttpServletRequest)request);
        // Walks every form field name and every file under it; fields without files and empty
        // parts are skipped.
        for(Map.Entry<String, List<MultipartFile>> entry : multipartRequest.getMultiFileMap().entrySet()) {
          List<MultipartFile> filelist = entry.getValue();
          if(filelist != null && filelist.size() > 0) {
            for(int i=0;i<filelist.size();i++) {
              MultipartFile mFile = filelist.get(i);
              if(!mFile.isEmpty()) {
                // Capacity is checked per file against the space of the target folder, so a batch
                // can stop midway: earlier files stay stored and listed in the response, and type
                // becomes 4.
                if(!nodeService.hasCapacity(space, mFile.getSize())) {
                  throw new SpaceExhaustException(space.getName());
                }
                File file = new File();
                if(StringUtils.isNotBlank(desc)) {
                  file.setDescription(desc);
                }
                if(StringUtils.isNotBlank(viewName)) {
                  file.setViewName(viewName);
                }
                file.setParentId(node.getId());
                String name = mFile.getOriginalFilename();
                File covered = null;
                try {
                  // Decides what a name clash means: with cover the new record takes over the
                  // existing file's id, with rename the save below gets autoRename to settle the
                  // name, and with neither the upload fails with type 2. If nothing has the name,
                  // NodeNotFoundException lands in the empty catch and the file is added as new;
                  // cover then has no effect.
                  Node sameNameNode = nodeService.getChildNode(nodeId, name);
                  if(cover) {
                    // Covering a folder is refused and surfaces as type 5 through the generic
                    // catch.
                    if(!(sameNameNode instanceof File)) {
                      throw new NestedRuntimeException("can not cover a folder");
                    }
                    covered = (File) sameNameNode;
                    file.setId(sameNameNode.getId());
                  } else if(!autoRename) {
                    throw new NodeExistsException(node.getId(), name);
                  }
                } catch (NodeNotFoundException ignored) {
                  // can put file
                }
                file.setName(name);
                file.setSize(mFile.getSize());
                file.setOwner(userId);
                // a covered file keeps its record and content until the new content is stored
                if(covered == null) {
                  // Only new files are saved here, with the autoRename flag; a covered file
                  // already carries the existing id.
                  nodeService.save(file, autoRename);
                }
                fileService.save(file, mFile.getInputStream());
                // fileService.delete is called on the replaced file only after the new content is
                // written, and the record is then saved again with the new name, size and owner.
                if(covered != null) {
                  fileService.delete(covered);
                }
                nodeService.save(file);
                logger.info("upload file [{}] success", file);
                files.add(NodeHelper.nodeToJson(file));
                // 对于js upload，如果是上传多个文件只返回第一个文件即可
                if(!multi) {
                  break;
                }
              }
            }
          }
        }
        // type 0 is set only when the loop ends without exception; the catches below map each
        // failure to codes 1 to 5 and keep the files stored before it in the list.
        map.put("type", 0);
      } catch (NodeNotFoundException e) {
        putError(map, 1, e.getMessage(), e);
      } catch (NodeExistsException e) {
        putError(map, 2, e.getMessage(), e);
      } catch (FileIOException e) {
        putError(map, 3, e.getMessage(), e);
      } catch (SpaceExhaustException e) {
        putError(map, 4, e.getMessage(), e);
      } catch (Exception e) {
        putError(map, 5, e.getMessage(), e);
      }
      // multi answers with the whole files list, even when empty; otherwise "file" holds the first
      // entry and is left out when nothing was stored.
      if(multi) {
        map.put("files", files);
      } else {
        if(!files.isEmpty()) {
          map.put("file", files.get(0));
        }
      }
      // BrowserSecure escapes characters such as angle brackets inside the JSON, so names and
      // messages cannot close the script element; the map arrives as the argument of the callback.
      if("js".equals(client)) {
        response.setContentType("text/html;charset=utf-8");
        // only plain function names are accepted as callback
        response.getWriter().write("<script type=\"text/javascript\">try{(opener || parent)." +
            (StringUtils.isBlank(callBack) || !callBack.matches("[\\w$.]+") ? "OnUploadCompleted" : callBack) + "(" + JSON.toJSONString(map, SerializerFeature.BrowserSecure) +
            ");}catch(e){}</script>");
      } else if("fck".equals(client)) {
        StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">try{(opener || parent).OnUploadCompleted(");
        Integer type = (Integer) map.get("type");
        // The fck callback takes status, url, name and message: 0 with a download link through
        // get.do and the escaped file name, or 1 with nulls and the escaped error message.
        if(type.equals(0)) {
          @SuppressWarnings("unchecked")
          Map<String, Object> file = (Map<String, Object>) map.get("file");
          String url = request.getContextPath() + "/file/get.do?fid=" + file.get("id");
          sb.append("0,'").append(url).append("','").append(StringEscapeUtils.escapeJavaScript((String) file.get("name"))).append("'");
        } else {
          sb.append("1,null,null,'").append(StringEscapeUtils.escapeJavaScript((String) map.get("msg"))).append("'");
        }
        sb.append(");}catch(e){}</script>");
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print(sb);
      } else if("ke".equals(client)) {
        // The "ke" answer is JSON written by hand with error 0 or 1 and either the download url or
        // the message, the closing quote being appended after both branches. Example: success for
        // id 7 under context /fc gives {"error":0,"url":"/fc/file/get.do?fid=7"}.
        Integer type = (Integer) map.get("type");
        StringBuilder sb = new StringBuilder("{\"error\":");
        sb.append(type.equals(0) ? "0" : "1");
        if(type.equals(0)) {
          @SuppressWarnings("unchecked")
          Map<String, Object> file = (Map<String, Object>) map.get("file");
          sb.append(",\"url\":\"").append(request.getContextPath()).append("/file/get.do?fid=").append(file.get("id"));
        } else {
          sb.append(",\"message\":\"").append(jsonText(map.get("msg")));
        }
        sb.append("\"}");
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print(sb);
      } else {
        response.setContentType("text/html;charset=utf-8");
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setCharacterEncoding("utf-8");
        response.getWriter().println(JSON.toJSONString(map, SerializerFeature.BrowserSecure));
      }
    }
  }

  /**
   * Same upload flow as upload, but the target root is the folder named by proid inside the
   * WORK_FLOW_STUFF work space rather than a nid, capacity is checked against that work space, and
   * the default answer goes through JsonUtils.out.
   */
  @RequestMapping
  public void uploadByProid(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if("post".equals(request.getMethod().toLowerCase())) {
      String client = request.getParameter("client");
      String path = request.getParameter("path");
      if("ke".equals(client)) {
        path = request.getParameter("dir");
      }
      String callBack = request.getParameter("callBack");
      String desc = request.getParameter("desc");
      String viewName = request.getParameter("viewName");
      String userId = request.getParameter("userId");
      boolean cover = ServletRequestUtils.getBooleanParameter(request, "cover", false);
      boolean multi = ServletRequestUtils.getBooleanParameter(request, "multi", false);
      // auto rename duplicate file name
      boolean autoRename = ServletRequestUtils.getBooleanParameter(request, "rename", false);
      String proid = request.getParameter("proid");
      // Space and root lookups run before the try, so failures here propagate instead of becoming
      // an error code; the token is then checked against the resolved root.
      Space space = nodeService.getWorkSpace(WORK_FLOW_STUFF, true);
      Node rootNode = nodeService.getNode(space.getId(), proid, true);
      checkWriteable(request, rootNode.getId());
      Map<String, Object> map = new HashMap<String, Object>();
      List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
      try {
        // path, or the "ke" client's dir, is resolved below the proid folder.
        Node node = StringUtils.isNotBlank(path) ? nodeService.getNode(rootNode.getId(), path, true) : nodeService.getNode(rootNode.getId());
        Integer nodeId = node.getId();
        MultipartHttpServletRequest multipartRequest = ((MultipartHttpServletRequest)request);
        for(Map.Entry<String, List<MultipartFile>> entry : multipartRequest.getMultiFileMap().entrySet()) {
          List<MultipartFile> filelist = entry.getValue();
          if(filelist != null && filelist.size() > 0) {
            for(int i=0;i<filelist.size();i++) {
              MultipartFile mFile = filelist.get(i);
              if(!mFile.isEmpty()) {
                if(!nodeService.hasCapacity(space, mFile.getSize())) {
                  throw new SpaceExhaustException(space.getName());
                }
                File file = new File();
                if(StringUtils.isNotBlank(desc)) {
                  file.setDescription(desc);
                }
                if(StringUtils.isNotBlank(viewName)) {
                  file.setViewName(viewName);
                }
                file.setParentId(node.getId());
                String name = mFile.getOriginalFilename();
                File covered = null;
                try {
                  // Same clash handling as upload: cover reuses the existing file's id, rename
                  // defers to the save, neither fails with type 2, and no existing node means a
                  // fresh file.
                  Node sameNameNode = nodeService.getChildNode(nodeId, name);
                  if(cover) {
                    if(!(sameNameNode instanceof File)) {
                      throw new NestedRuntimeException("can not cover a folder");
                    }
                    covered = (File) sameNameNode;
                    file.setId(sameNameNode.getId());
                  } else if(!autoRename) {
                    throw new NodeExistsException(node.getId(), name);
                  }
                } catch (NodeNotFoundException ignored) {
                  // can put file
                }
                file.setName(name);
                file.setSize(mFile.getSize());
                file.setOwner(userId);
                // a covered file keeps its record and content until the new content is stored
                if(covered == null) {
                  nodeService.save(file, autoRename);
                }
                fileService.save(file, mFile.getInputStream());
                if(covered != null) {
                  fileService.delete(covered);
                }
                nodeService.save(file);
                logger.info("upload file [{}] success", file);
                files.add(NodeHelper.nodeToJson(file));
                // 对于js upload，如果是上传多个文件只返回第一个文件即可
                if(!multi) {
                  break;
                }
              }
            }
          }
        }
        map.put("type", 0);
      } catch (NodeNotFoundException e) {
        putError(map, 1, e.getMessage(), e);
      } catch (NodeExistsException e) {
        putError(map, 2, e.getMessage(), e);
      } catch (FileIOException e) {
        putError(map, 3, e.getMessage(), e);
      } catch (SpaceExhaustException e) {
        putError(map, 4, e.getMessage(), e);
      } catch (Exception e) {
        putError(map, 5, e.getMessage(), e);
      }
      if(multi) {
        map.put("files", files);
      } else {
        if(!files.isEmpty()) {
          map.put("file", files.get(0));
        }
      }
      if("js".equals(client)) {
        response.setContentType("text/html;charset=utf-8");
        // only plain function names are accepted as callback
        response.getWriter().write("<script type=\"text/javascript\">try{(opener || parent)." +
            (StringUtils.isBlank(callBack) || !callBack.matches("[\\w$.]+") ? "OnUploadCompleted" : callBack) + "(" + JSON.toJSONString(map, SerializerFeature.BrowserSecure) +
            ");}catch(e){}</script>");
      } else if("fck".equals(client)) {
        StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">try{(opener || parent).OnUploadCompleted(");
        Integer type = (Integer) map.get("type");
        if(type.equals(0)) {
          @SuppressWarnings("unchecked")
          Map<String, Object> file = (Map<String, Object>) map.get("file");
          String url = request.getContextPath() + "/file/get.do?fid=" + file.get("id");
          sb.append("0,'").append(url).append("','").append(StringEscapeUtils.escapeJavaScript((String) file.get("name"))).append("'");
        } else {
          sb.append("1,null,null,'").append(StringEscapeUtils.escapeJavaScript((String) map.get("msg"))).append("'");
        }
        sb.append(");}catch(e){}</script>");
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print(sb);
      } else if("ke".equals(client)) {
        Integer type = (Integer) map.get("type");
        StringBuilder sb = new StringBuilder("{\"error\":");
        sb.append(type.equals(0) ? "0" : "1");
        if(type.equals(0)) {
          @SuppressWarnings("unchecked")
          Map<String, Object> file = (Map<String, Object>) map.get("file");
          sb.append(",\"url\":\"").append(request.getContextPath()).append("/file/get.do?fid=").append(file.get("id"));
        } else {
          sb.append(",\"message\":\"").append(jsonText(map.get("msg")));
        }
        sb.append("\"}");
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print(sb);
      } else {
        // Plain clients get the map serialized by JsonUtils.out rather than the no-cache output
        // written by upload.
        JsonUtils.out(response, map);
      }
    }
  }

  /**
   * The text of a JSON string, with the characters that could close a script or open a tag
   * escaped too.
   */
  private static String jsonText(Object value) {
    // String.valueOf turns null into the text null before it is serialized as a JSON string.
    String json = JSON.toJSONString(String.valueOf(value), SerializerFeature.BrowserSecure);
    // Dropping the first and last characters strips the quotes, leaving text to splice inside a
    // quoted value: a"b becomes "a\"b" and then a\"b.
    return json.substring(1, json.length() - 1);
  }

  /**
   * Logs the cause and records the code and message; the message is null when the exception
   * carries none.
   */
  private static void putError(Map<String, Object> map, int errType, String msg, Exception e) {
    logger.error("upload error", e);
    map.put("type", errType);
    map.put("msg", msg);
  }

  /**
   * For each name parameter, reports whether a node of that name exists under nid and the optional
   * path: the JSON maps the name to true for a file and false for a folder, and leaves out names
   * that do not exist.
   */
  @RequestMapping
  public void check(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String[] names = request.getParameterValues("name");
    String path = request.getParameter("path");
    Integer nodeId = getNodeId(request);
    Map<String, Boolean> invalidNames = new HashMap<String, Boolean>();
    for(String name : names) {
      try {
        // Path and name are joined with a slash, so path docs and name a.txt look up docs/a.txt.
        Node node = nodeService.getNode(nodeId, (StringUtils.isNotBlank(path) ? path + "/" : "") + name);
        invalidNames.put(name, node instanceof File);
      } catch (NodeNotFoundException ignored) {
      }
    }
    JsonUtils.out(response, invalidNames);
  }

  /**
   * Lists the files, not folders, directly under fid, or every descendant with all=true,
   * optionally below a relative path. Any failure, including a denied permission, is only logged:
   * the caller then gets an empty items list and a null node rather than an error.
   */
  @RequestMapping
  public void list(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Integer nodeId = getFileId(request);
    String path = request.getParameter("path");
    boolean all = ServletRequestUtils.getBooleanParameter(request, "all", false);
    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    Map<String, Object> currentNode = null;
    try {
      if(!hasPermission(nodeId)) {
        throw new NoPermissionException(nodeId);
      }
      Node node = StringUtils.isNotBlank(path) ? nodeService.getNode(nodeId, path) : nodeService.getNode(nodeId);
      nodeId = node.getId();
      currentNode = NodeHelper.nodeToJson(node);
      List<Node> nodes = all ? nodeService.getAllChildNodes(nodeId) : nodeService.getChildNodes(nodeId);
      // Sorting with ComparatorNodes happens only when the viewFileList.field setting is exactly
      // update_time; otherwise the order is that returned by nodeService.
      String viewFileListField = AppConfig.getProperty("viewFileList.field");
      if(StringUtils.isNotBlank(viewFileListField) && StringUtils.equals(viewFileListField, "update_time")) {
        ComparatorNodes comparator = new ComparatorNodes();
        Collections.sort(nodes, comparator);
      }

      // Folders are dropped after sorting, so total counts files only.
      for(Node n : nodes) {
        if(n instanceof File) {
          list.add(NodeHelper.nodeToJson(n));
        }
      }
    } catch (Exception e) {
      logger.error("list file for node [" + nodeId + "] error", e);
    }
    Map<String, Object> map = new HashMap<String, Object>(2);
    map.put("items", list);
    map.put("total", list.size());
    map.put("node", currentNode);
    JsonUtils.out(response, map);
  }

  /**
   * Sends the file named by fid, or a derived form chosen by type: micro for a thumbnail, preview
   * for a converted document, text for a page showing its content. Missing derived files are
   * created on demand and conditional and range requests are honoured; pages come back as views,
   * while raw content is written to the response and null returned.
   */
  @RequestMapping
  public ModelAndView get(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Integer nodeId = getFileId(request);
    if(!hasPermission(nodeId)) {
      throw new NoPermissionException(nodeId);
    }
    Boolean enablePreview = ServletRequestUtils.getBooleanParameter(request, "enablePreview", Boolean.FALSE);
    Boolean isInline = ServletRequestUtils.getBooleanParameter(request, "inline", Boolean.FALSE);
    String type = request.getParameter("type");
    String page = request.getParameter("page");
    Node node = nodeService.getNode(nodeId);
    // Scope 1 adds a second gate: the request must carry a token with permission on this node, on
    // top of the space check above.
    if(node.getScope() == 1) {
      String token = request.getParameter("token");
      if(!nodeService.hasPermission(token, nodeId)) {
        throw new NoPermissionException(nodeId);
      }
    }
    if(node instanceof File) {
      File file = (File) node;
      if("micro".equals(type)) {
        file = new MicroFile(file);
      } else if("preview".equals(type)) {
        file = new PreviewFile(file);
      }

      java.io.File diskFile = fileService.getFile(file);
      // When the stored copy is absent: a preview is started from the original and the converting
      // view shown, or notExists if the original is gone too and overSize if conversion refuses
      // it; a thumbnail is generated, at previewSize if given, falling back to a generic icon when
      // none appears; anything else is a 404.
      if(!diskFile.exists()) {
        if("preview".equals(type)) {
          PreviewFile pf = (PreviewFile) file;
          request.setAttribute("file", pf.getFile());
          if(!fileService.getFile(pf.getFile()).exists()) {
            return new ModelAndView("notExists");
          } else {
            try {
              fileService.createPreviewFile(pf);
            } catch (FileOverSizeException e) {
              return new ModelAndView("overSize");
            }
            return new ModelAndView("converting");
          }
        } else if("micro".equals(type)) {
          String previewSize = request.getParameter("previewSize");
          if(StringUtils.isNotBlank(previewSize)) {
            fileService.createMicroImage((MicroFile) file, Integer.parseInt(previewSize));
          } else {
            fileService.createMicroImage((MicroFile) file);
          }
          diskFile = fileService.getFile(file);
          if(!diskFile.exists()) {
            return new ModelAndView("redirect:/images/icon/big/jpg.gif");
          }
        } else {
          response.sendError(HttpServletResponse.SC_NOT_FOUND, "file [" + file.getName() + "] not found");
          return null;
        }
      }
      long modified = diskFile.lastModified();
      long modifiedSince = request.getDateHeader("If-Modified-Since");
      // If-Modified-Since carries whole seconds, so the file time is truncated before comparing:
      // 123456 ms becomes 123000, and a header of that value or later gives 304.
      if (modifiedSince > 0) {
        // 只精确到秒
        long modDate = (modified / 1000) * 1000L;
        if (modDate <= modifiedSince) {
          response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          return null;
        }
      }
      response.setDateHeader("Last-Modified", modified);
      // text renders the content through the text view; Last-Modified is set but no content
      // headers are.
      if("text".equals(type)) {
        request.setAttribute("file", file);
        request.setAttribute("content", fileService.toString(file));
        return new ModelAndView("text");
      } else if("preview".equals(type)) {
        request.setAttribute("file", ((PreviewFile) file).getFile());
        // With a document server the browser is redirected to its first page, with the update time
        // as _t so a changed file gets a fresh URL.
        if(useDocServer) {
          request.setAttribute("useDocServer", useDocServer);
          return new ModelAndView("redirect:/doc/doc/" + nodeId + "/0.htm?_t=" + file.getUpdateTime().getTime());
        } else {
          String ext = ((PreviewFile) file).getFile().getExtension();
          // Spreadsheets skip the preview view and fall through to be sent like a raw file; for
          // other types a page parameter streams that entry out of the preview archive with the
          // mime type of the entry name, after reset clears the headers set so far.
          if(!"xls".equals(ext) && !"xlsx".equals(ext) ) {
            if(!StringUtils.isBlank(page)) {
              response.reset();
              response.setContentType(mimeTypeService.getMimeType(page));
              fileService.transferZipContainedFileTo(file, page, response.getOutputStream());
              return null;
            } else {
              return new ModelAndView("preview");
            }
          }
        }
      }
      response.setContentType(mimeTypeService.getMimeType(file.getName()));
      response.setHeader("Accept-Ranges", "bytes");

      // The file is an attachment only for a plain download, with no type and no inline, when
      // enablePreview is set or it is not a document; every other case is inline. The name's GBK
      // bytes are read back as ISO-8859-1 so the header carries them unchanged.
      response.setHeader("Content-Disposition",
          (type == null && !isInline && (enablePreview ||  !file.isDocument()) ? "attachment" : "inline")
              + "; filename=\""
              + new String(file.getName().getBytes("gbk"), "iso8859-1") + "\"");
      // Only the start of a Range is read; the end is ignored and the rest of the file is always
      // sent.
      long start = 0, size = diskFile.length();

      String range = request.getHeader("Range");
      // Example: bytes=100- on a 1000 byte file gives start 100, status 206, Content-Range bytes
      // 100-999/1000 and Content-Length 900. A value without a dash, or a suffix such as
      // bytes=-500, fails to parse and leaves a full response.
      if (range != null && range.startsWith("bytes=")) {
        int minus = range.indexOf('-');
        if (minus > -1) {
          range = range.substring(6, minus);
        }
        try {
          start = Long.parseLong(range);
        } catch (NumberFormatException ignored) {
        }
      }
      if (start > 0) {
        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        StringBuilder sb = new StringBuilder("bytes ");
        sb.append(start).append("-").append(size - 1).append("/").append(size);
        response.setHeader("Content-Range", sb.toString());
      }
      response.setHeader("Content-Length", String.valueOf(size - start));
      try {
        // Any failure while streaming is rethrown as NestedRuntimeException after the headers have
        // been set.
        fileService.transferTo(file, start, response.getOutputStream());
      } catch (Exception e) {
        throw new NestedRuntimeException(e);
      }
      return null;
    } else {
      // Folders cannot be downloaded.
      throw new NestedRuntimeException("not a file");
    }
  }

  /**
   * Exchanges preview content for fid with the conversion server: a POST stores the first uploaded
   * part as the file's preview copy, and any other method streams the node's stored content, or
   * sends 404 when fileService reports it missing.
   */
  @RequestMapping
  public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Integer nodeId = getFileId(request);
    // the conversion server reads the document and posts its preview with the token of its call
    checkWriteable(request, nodeId);
    Node node = nodeService.getNode(nodeId);
    File file = (File) node;
    if("post".equals(request.getMethod().toLowerCase())) {
      MultipartHttpServletRequest multipartRequest = ((MultipartHttpServletRequest)request);
      // Only the first file field is read; an empty part leaves the preview untouched.
      Iterator it = multipartRequest.getFileNames();
      if(it.hasNext()) {
        MultipartFile mFile = multipartRequest.getFile((String) it.next());
        if(!mFile.isEmpty()) {
          file = new PreviewFile(file);
          fileService.save(file, mFile.getInputStream()); // save to filesystem
        }
      }
    } else {
      if(fileService.exists(file)) {
        fileService.transferTo(file, 0, response.getOutputStream());
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "file [" + node.getName() + "] not found");
      }
    }
  }

  /**
   * Renders the print view with the file named by fid as its model.
   */
  @RequestMapping
  public ModelAndView print(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Integer nodeId = getFileId(request);
    Node node = nodeService.getNode(nodeId);
    File file = (File) node;
    request.setAttribute("file", file);
    return new ModelAndView("print");
  }

  /**
   * Renders the upload page for the node named by fid, passing it and fileCenterUrl to the view.
   */
  @RequestMapping
  public ModelAndView uploadExe(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Integer nodeId = getFileId(request);
    Node node = nodeService.getNode(nodeId);
    request.setAttribute("node", node);
    request.setAttribute("fileCenterUrl", fileCenterUrl);
    return new ModelAndView("fileUploadExe");
  }

  /**
   * Only personal spaces are restricted: the current user must own the space and the node must lie
   * inside it, which also rejects requests with no logged-in user. Nodes in any other kind of
   * space pass.
   */
  private boolean hasPermission(Integer nodeId) {
    Space space = nodeService.getSpace(nodeId);
    if(space instanceof PersonalSpace) {
      String userId = Helper.getCurrentUserId();
      if(userId == null || !userId.equals(space.getOwner())) {
        return false;
      }
      if(!nodeService.isChildNode(space.getId(), nodeId)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reads the folder id from the nid parameter; upload and check use it.
   */
  private static Integer getNodeId(HttpServletRequest request) {
    return NodeHelper.getIntegerParameter(request, "nid");
  }

  /**
   * Reads the node id from the fid parameter, used by the reading and preview handlers.
   */
  private static Integer getFileId(HttpServletRequest request) {
    return NodeHelper.getIntegerParameter(request, "fid");
  }

  /**
   * Requires a token parameter that nodeService accepts as writeable and that has permission on
   * every given id; the first failure throws NoPermissionException naming all the ids, such as
   * [12, 34].
   */
  private void checkWriteable(HttpServletRequest request, Integer... nodeIds) {
    String token = request.getParameter("token");
    if(token == null || !nodeService.isWriteable(token)) {
      throw new NoPermissionException(Arrays.toString(nodeIds));
    }
    for(Integer nodeId : nodeIds) {
      if(!nodeService.hasPermission(token, nodeId)) {
        throw new NoPermissionException(Arrays.toString(nodeIds));
      }
    }
  }

}
