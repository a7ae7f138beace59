<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.alnerex.fileCenter.model.Node" %>
<%@ page import="org.apache.commons.lang.StringEscapeUtils" %>
<% Node file = (Node) request.getAttribute("file"); String name = StringEscapeUtils.escapeHtml(file.getName()); %>
<html><head><title><%= name %></title></head>
<body><p>The file <b><%= name %></b> is too large for a preview.</p></body></html>
