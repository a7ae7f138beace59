/*
 * Declares the persistence operations for the node tree: creating the fixed root nodes, saving
 * nodes and their file content, removing them, looking one up by id, by name and type, by parent
 * and name, or as a parent, and querying the nodes under a path with paging, counts, summed sizes
 * and shared store URLs.
 */
package com.alnerex.fileCenter.dao;

import com.alnerex.fileCenter.ex.NodeNotFoundException;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.impl.File;

import java.util.List;

public interface NodeDao {
    void initRoot();

    Node save(Node node) throws NodeNotFoundException;

    Node saveFileContent(Node node) throws NodeNotFoundException;

    boolean exists(Integer nodeId);

    void remove(Integer nodeId);

    Node getParentNode(Integer nodeId) throws NodeNotFoundException;

    Node getNode(String name, int type) throws NodeNotFoundException;

    Node getNode(Integer nodeId) throws NodeNotFoundException;

    Node getChildNode(Integer parentNodeId, String name) throws NodeNotFoundException;

    /**
     * 根据关键字，从指定路径开始搜索
     * @param fullPath 搜索路径
     * @param keyword 搜索关键字
     */
    List<Node> search(String fullPath, String keyword);

    List<Node> getChildNodes(Integer nodeId);

    List<Node> getAllChildNodes(String fullPath);

    List<File> getAllChildFiles(String fullPath, int start, int size);

    int getAllChildFilesCount(String fullPath);

    long getUsedSize(String fullPath);

    boolean hasLinkFile(String storeUrl);
}
