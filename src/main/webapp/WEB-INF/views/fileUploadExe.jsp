<%@ page contentType="text/html; charset=UTF-8" import="com.alnerex.fileCenter.model.Node,org.apache.commons.lang.StringEscapeUtils" %>
<% Node node = (Node) request.getAttribute("node"); String name = StringEscapeUtils.escapeHtml(node.getName());
   String url = StringEscapeUtils.escapeHtml((String) request.getAttribute("fileCenterUrl")); %>
<html><title><%= name %></title>
<body><h3>Upload into <%= name %></h3>
<form method="post" enctype="multipart/form-data" action="<%= url %>/file/upload.do?nid=<%= node.getId() %>&amp;rename=true">
<input type="file" name="file"> <input type="submit" value="Upload"></form></body></html>
