<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.alnerex.fileCenter.model.Node" %>
<%@ page import="org.apache.commons.lang.StringEscapeUtils" %>
<% Node file = (Node) request.getAttribute("file"); String name = StringEscapeUtils.escapeHtml(file.getName()); %>
<html><head><title><%= name %></title><meta http-equiv="refresh" content="5"></head>
<body><p>The preview of <b><%= name %></b> is being made. This page reloads itself.</p></body></html>
