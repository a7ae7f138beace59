/*
 * Flattens nodes into plain maps for JSON output, and reads optional integer request parameters.
 */
package com.alnerex.fileCenter;

import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class NodeHelper {

    public static Map<String, Object> nodeToJson(Node node) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", node.getId());
        map.put("parentId", node.getParentId());
        map.put("name", node.getName());
        map.put("viewName", node.getViewName());
        map.put("type", node.getType());
        map.put("scope", node.getScope());
        map.put("description", node.getDescription());
        map.put("owner", node.getOwner());
        map.put("updateTime", node.getUpdateTime());
        map.put("path", node.getPath());
        map.put("icon", node.getIcon());
        map.put("attributes", node.getAttributes());
        // Files get a size key and spaces get both size and usedSize, while other nodes get
        // neither. MicroFile extends File and takes the first branch.
        if (node instanceof File) {
            map.put("size", ((File) node).getSize());
        } else if (node instanceof Space) {
            map.put("size", ((Space) node).getSize());
            map.put("usedSize", ((Space) node).getUsedSize());
        }
        return map;
    }

    public static Integer getIntegerParameter(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // A missing or blank parameter gives null, and " 42 " gives 42, while text such as "4a"
        // throws NumberFormatException.
        return StringUtils.isBlank(value) ? null : Integer.valueOf(value.trim());
    }
}
