package com.alnerex.fileCenter.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * A node of the folder tree: a folder, a file, a space or one of the fixed roots.
 */
public interface Node extends Serializable, Cloneable {
    Integer getId();

    Integer getParentId();

    String getName();

    void setName(String name);

    String getViewName();

    int getType();

    int getScope();

    String getDescription();

    String getOwner();

    Date getUpdateTime();

    /**
     * The ancestor ids between slashes, e.g. "/1/3/".
     */
    String getPath();

    /**
     * The path followed by this node's own id, e.g. "/1/3/10/".
     */
    String getFullPath();

    Map<String, String> getAttributes();

    String getIcon();

    boolean isWriteable();

    Node clone() throws CloneNotSupportedException;
}
