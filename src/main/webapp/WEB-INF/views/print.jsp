<%@ page contentType="text/html; charset=UTF-8" import="com.alnerex.fileCenter.model.Node,org.apache.commons.lang.StringEscapeUtils" %>
<% Node file = (Node) request.getAttribute("file"); String name = StringEscapeUtils.escapeHtml(file.getName()); %>
<html><title><%= name %></title>
<body><button onclick="frames[0].print()">Print</button> <%= name %>
<iframe src="get.do?fid=<%= file.getId() %>&amp;inline=true" style="width:100%;height:90%;border:0"></iframe></body></html>
