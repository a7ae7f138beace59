<%@ page contentType="text/html; charset=UTF-8" import="com.alnerex.fileCenter.model.Node,org.apache.commons.lang.StringEscapeUtils" %>
<% Node file = (Node) request.getAttribute("file"); String name = StringEscapeUtils.escapeHtml(file.getName()); %>
<html><title><%= name %></title><meta http-equiv="refresh" content="5">
<body><p>The preview of <b><%= name %></b> is being made. This page reloads itself.</p></body></html>
