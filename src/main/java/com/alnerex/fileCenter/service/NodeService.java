/*
 * Declares the node tree operations. They cover lookup by id, path or child name, space lookup,
 * plain and paged child listing, search, and save and create. They also cover bulk remove, copy,
 * move, zip and unzip. Node ids are Integers throughout, and bulk operations take arrays of them.
 */
package com.alnerex.fileCenter.service;

import com.alnerex.fileCenter.ex.NodeExistsException;
import com.alnerex.fileCenter.ex.NodeNotFoundException;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;

import java.util.List;
import java.util.Map;

public interface NodeService {
    String getToken(Node node);

    boolean isWriteable(String token);

    boolean hasPermission(String token, Integer nodeId);

    Space getPersonalSpace(String userId) throws NodeNotFoundException;

    Space getWorkSpace(String name) throws NodeNotFoundException;

    /**
     * The boolean overload takes a flag to create the space, while the one-argument form declares
     * NodeNotFoundException.
     */
    Space getWorkSpace(String name, boolean autoCreate) throws NodeNotFoundException;

    Space getSpace(Integer nodeId) throws NodeNotFoundException;

    boolean hasCapacity(Space space, long size);

    Node getNode(Integer nodeId) throws NodeNotFoundException;

    Node getNode(Integer parentNodeId, String path) throws NodeNotFoundException;

    /**
     * Like getWorkSpace, this overload adds an autoCreate flag, and unlike the two-argument form
     * its throws clause is empty.
     */
    Node getNode(Integer parentNodeId, String path, boolean autoCreate);

    Node getChildNode(Integer nodeId, String name) throws NodeNotFoundException;

    List<Node> getChildNodes(Integer nodeId);

    List<Node> getAllChildNodes(Integer nodeId);

    /**
     * Takes a start and size window; getAllChildFilesCount gives the matching total for the same
     * node.
     */
    List<File> getAllChildFile(Integer nodeId, int start, int size);

    int getAllChildFilesCount(Integer nodeId);

    List<Node> search(Integer nodeId, String keyword);

    List<Node> getPath(Integer nodeId);

    boolean isChildNode(Integer parentNodeId, Integer nodeId);

    Node save(Node node) throws NodeNotFoundException, NodeExistsException;

    /**
     * Adds an autoRename flag, and both save overloads declare NodeNotFoundException and
     * NodeExistsException.
     */
    Node save(Node node, boolean autoRename) throws NodeNotFoundException, NodeExistsException;

    Node createNode(Integer parentId, String name, String viewName, String description, Integer scope, String owner,
                    Map<String, String> attributes);

    Node createNode(Integer parentId, String name);

    void remove(Integer nodeId);

    void remove(Integer[] nodeIds);

    /**
     * Copy, move and unzip each take a cover flag per call, and zip declares NodeExistsException
     * for the target name.
     */
    void copy(Integer[] nodeIds, Integer destNodeId, boolean cover);

    void move(Integer[] nodeIds, Integer destNodeId, boolean cover);

    void zip(Integer[] nodeIds, Integer destNodeId, String name) throws NodeExistsException;

    void unzip(Integer nodeId, String name, boolean cover);

    void clearAll();
}
