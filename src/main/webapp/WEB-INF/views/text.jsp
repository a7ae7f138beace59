<%@ page contentType="text/html; charset=UTF-8" import="com.alnerex.fileCenter.model.Node,org.apache.commons.lang.StringEscapeUtils" %>
<% Node file = (Node) request.getAttribute("file"); String name = StringEscapeUtils.escapeHtml(file.getName()); %>
<html><title><%= name %></title>
<body><h3><%= name %></h3>
<pre><%= StringEscapeUtils.escapeHtml((String) request.getAttribute("content")) %></pre></body></html>
