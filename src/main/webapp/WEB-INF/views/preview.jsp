<%@ page contentType="text/html; charset=UTF-8" import="com.alnerex.fileCenter.model.Node,org.apache.commons.lang.StringEscapeUtils" %>
<% Node file = (Node) request.getAttribute("file"); String name = StringEscapeUtils.escapeHtml(file.getName()); %>
<html><title><%= name %></title>
<body><h3><%= name %></h3>
<iframe src="get.do?fid=<%= file.getId() %>&amp;type=preview&amp;page=0.htm" style="width:100%;height:90%;border:0"></iframe></body></html>
