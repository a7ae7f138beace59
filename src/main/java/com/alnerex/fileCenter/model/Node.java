/*
 * Contract shared by every tree node, files and spaces alike, in which name is the only settable
 * field and clone returns a Node.
 */
package com.alnerex.fileCenter.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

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

    String getPath();

    String getFullPath();

    Map<String, String> getAttributes();

    String getIcon();

    boolean isWriteable();

    Node clone() throws CloneNotSupportedException;
}
