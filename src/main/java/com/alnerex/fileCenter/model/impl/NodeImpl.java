/*
 * Plain bean holding a tree node's fields, together with an in-memory child list that may be left
 * unset. A null children list means "not loaded", and getChild, addChild and removeChild respect
 * this by doing nothing. Every change builds a new list and swaps it in. A list already handed out
 * by getChildren, or shared with a clone, therefore keeps its old contents.
 */
package com.alnerex.fileCenter.model.impl;

import com.alnerex.fileCenter.model.Node;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NodeImpl implements Node {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer parentId;
    private String name;
    private String viewName;
    private int type;
    private int scope;
    private String description;
    private String owner;
    private Date updateTime;
    private String path;
    private Map<String, String> attributes;
    private String icon;
    private byte[] fileContent;
    private boolean writeable;
    private List<Node> children;
    /**
     * Has only a setter, and nothing here reads it.
     */
    private Integer childCount;

    public NodeImpl() {
        // Type 0 is the plain node. Subclasses pass their own type: 1 for File, 2 for WorkSpace
        // and 3 for PersonalSpace.
        this(0);
    }

    protected NodeImpl(int type) {
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFullPath() {
        // Appends this node's id to its parent path: path "/1/5/" and id 9 give "/1/5/9/". A null
        // path or id is written as "null".
        return path + id + "/";
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }

    /**
     * True when children were never set, as distinct from an empty list.
     */
    public boolean isChildrenUnSet() {
        return children == null;
    }

    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    public Node getChild(String name) {
        if (children != null) {
            for (Node n : children) {
                // The match is exact and case-sensitive, and the first hit wins. A null result
                // means either no match or no list.
                if (n.getName().equals(name))
                    return n;
            }
        }
        return null;
    }

    public void addChild(Node node) {
        // With no list the new child is dropped, so the list stays unset rather than half-filled.
        if (children != null) {
            List<Node> list = new ArrayList<Node>(children);
            list.add(node);
            children = list;
        }
    }

    public void removeChild(String name) {
        if (children != null) {
            List<Node> list = new ArrayList<Node>(children.size());
            for (Node n : children) {
                // Every child with that name is removed, not only the first.
                if (!n.getName().equals(name))
                    list.add(n);
            }
            children = list;
        }
    }

    @Override
    public NodeImpl clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares attributes, children and
        // fileContent with the original.
        return (NodeImpl) super.clone();
    }
}
