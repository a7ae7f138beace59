/*
 * Manages a tree of folder, file and space nodes kept through a DAO, with a node cache in front
 * and an access-token cache beside it. Lookups go through getNode0, which returns the cached
 * instance. Public getters hand out clones of it. Saving, moving, copying and removing update the
 * DAO, the id and parent-plus-name cache keys, and the parent's cached child list together. For
 * files, space usage, preview files and optional database copies of the content are updated after
 * each save. Zip and unzip build archives from subtrees and rebuild subtrees from archives, both
 * by way of save.
 */
package com.alnerex.fileCenter.service.impl;

import com.alnerex.config.AppConfig;
import com.alnerex.fileCenter.Constants;
import com.alnerex.fileCenter.dao.NodeDao;
import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.ex.NodeExistsException;
import com.alnerex.fileCenter.ex.NodeNotFoundException;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.PreviewFile;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.NodeImpl;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.model.impl.SpaceImpl;
import com.alnerex.fileCenter.model.impl.WorkSpace;
import com.alnerex.fileCenter.service.FileStoreService;
import com.alnerex.fileCenter.service.NodeService;
import com.alnerex.generic.cache.Cache;
import com.alnerex.generic.cache.CacheUtils;
import com.alnerex.generic.cache.EntityLoader;
import com.alnerex.generic.security.Helper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.sf.ehcache.Ehcache;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NodeServiceImpl implements NodeService {
    private static final Logger logger = LoggerFactory.getLogger(NodeServiceImpl.class);
    /**
     * Child lists with this many entries or more are not attached to their parent, so large
     * folders are read from the DAO on every listing.
     */
    private static final int MAX_CACHE_NODE = 100;
    /**
     * Source of the random part of access tokens, shared by all token requests.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();
    @Autowired
    private FileStoreService fileService;
    @Autowired
    private NodeDao nodeDao;
    /**
     * Holds nodes under two kinds of keys: the node id, and the parent id plus child name (or name
     * plus type for getNodeByType).
     */
    private Cache<Node> nodeCache;
    /**
     * Holds two entries per issued token: token to node id, and the key built from node id,
     * writeable flag and ttl back to the token.
     */
    private Ehcache tokenCache;
    /**
     * Any caller presenting this value passes isWriteable and hasPermission without a cache
     * lookup.
     */
    private String superToken = "SUPER_TOKEN_PLACEHOLDER";
    private boolean enablePreview;

    public void setNodeCache(Ehcache nodeCache) {
        // The raw Ehcache is wrapped, so nodeCache stays null until this setter runs.
        this.nodeCache = new Cache<Node>(nodeCache);
    }

    public void setTokenCache(Ehcache tokenCache) {
        this.tokenCache = tokenCache;
    }

    public void setSuperToken(String superToken) {
        this.superToken = superToken;
    }

    public void setEnablePreview(boolean enablePreview) {
        this.enablePreview = enablePreview;
    }

    @Override
    public String getToken(Node node) {
        return getToken(node, null);
    }

    public String getToken(Node node, Integer ttl) {
        return getToken(node, true, ttl);
    }

    public String getToken(Node node, boolean writeable) {
        return getToken(node, writeable, null);
    }

    /**
     * Returns the node id the token was issued for, or null once the token has left the cache.
     */
    public Integer getTokenRoot(String token) {
        return CacheUtils.load(tokenCache, token);
    }

    /**
     * Reuses a cached token for the same node, flag and ttl only while it has more than 90 minutes
     * (1000*60*90 ms) left. Otherwise it issues a fresh one and stores both the token-to-node and
     * the reverse mapping with the same ttl.
     */
    public String getToken(Node node, boolean writeable, Integer ttl) {
        String key = CacheUtils.getKey(node.getId(), BooleanUtils.toInteger(writeable), ttl);
        String token = CacheUtils.load(tokenCache, key);
        if (token != null && CacheUtils.getExpirationTime(tokenCache, key) - 1000 * 60 * 90 > System.currentTimeMillis())
            return token;
        // The first character records the write flag as '1' or '0', followed by 12 random letters
        // or digits.
        token = (writeable ? 1 : 0) + RandomStringUtils.random(12, 0, 0, true, true, null, TOKEN_RANDOM);
        CacheUtils.put(tokenCache, token, node.getId(), ttl);
        CacheUtils.put(tokenCache, CacheUtils.getKey(node.getId(), BooleanUtils.toInteger(writeable), ttl), token, ttl);
        logger.debug("create access token ({}) for node ({})", token, node);
        return token;
    }

    @Override
    public boolean isWriteable(String token) {
        // char - 48 == 1 means the first character is '1'. The token must also still be in the
        // cache.
        return (token.charAt(0) - 48 == 1 && getTokenRoot(token) != null) || superToken.equals(token);
    }

    @Override
    public boolean hasPermission(String token, Integer nodeId) {
        if (superToken.equals(token))
            return true;
        // A token grants access to its own node and to nodes that isChildNode places below it. A
        // missing node counts as no permission.
        Integer tokenNodeId = CacheUtils.load(tokenCache, token);
        if (tokenNodeId != null) {
            try {
                return tokenNodeId.equals(nodeId) || isChildNode(tokenNodeId, nodeId);
            } catch (NodeNotFoundException ignored) {
            }
        }
        return false;
    }

    public Node getRootNode() throws NodeNotFoundException {
        return getNodeByType(-1);
    }

    @Override
    public Space getPersonalSpace(String userId) throws NodeNotFoundException {
        return (Space) getNodeByType(userId, 3);
    }

    @Override
    public Space getWorkSpace(String name) throws NodeNotFoundException {
        return (Space) getNodeByType(name, 2);
    }

    @Override
    public Space getWorkSpace(String name, boolean autoCreate) throws NodeNotFoundException {
        // If two callers race to create the same work space, the loser gets NodeExistsException
        // and simply reads the one that won.
        Space space;
        try {
            space = getWorkSpace(name);
        } catch (NodeNotFoundException e) {
            if (!autoCreate)
                throw e;
            try {
                space = createWorkSpace(name);
            } catch (NodeExistsException e1) {
                return getWorkSpace(name);
            }
        }
        return space;
    }

    @Override
    public Space getSpace(Integer nodeId) throws NodeNotFoundException {
        Node node = getNode(nodeId);
        if (node instanceof Space)
            return (Space) node;
        // The path is split into ancestor ids, and the first Space met in path order is returned.
        // If no ancestor is a Space the result is null.
        for (String id : Constants.PATH_SEPARATOR.split(node.getPath())) {
            if (StringUtils.isNotEmpty(id)) {
                node = getNode0(Integer.valueOf(id));
                if (node instanceof Space) {
                    return (Space) node;
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasCapacity(Space space, long size) {
        // A space size of -1 accepts any request. Otherwise the new total must stay strictly below
        // the size. For example, size 100, used 60 and a request of 40 gives 100 < 100, which is
        // false.
        return space.getSize() == -1 || space.getUsedSize() + size < space.getSize();
    }

    public Node getNodeByType(final int type) throws NodeNotFoundException {
        return getNodeByType(null, type);
    }

    public Node getNodeByType(final String name, final int type) throws NodeNotFoundException {
        // On a miss the loader reads by name and type and also caches the node under its id. The
        // clone is returned rather than the cached instance.
        return clone(nodeCache.load(new EntityLoader<Node>() {
            @Override
            public Node loadOnMiss() {
                Node node = nodeDao.getNode(name, type);
                return nodeCache.put(node, node.getId());
            }
        }, name, type));
    }

    /**
     * Returns the shared cached instance itself, so changes made through it (such as child lists)
     * are seen by later lookups. On a miss it loads from the DAO and caches the node.
     */
    protected NodeImpl getNode0(final Integer nodeId) throws NodeNotFoundException {
        Node node = nodeCache.load(nodeId);
        if (node == null) {
            node = nodeDao.getNode(nodeId);
            nodeCache.put(node, nodeId);
        }
        return (NodeImpl) node;
    }

    protected static Node clone(Node node) {
        try {
            return node.clone();
        } catch (CloneNotSupportedException e) {
            // A node that does not support cloning comes back as null.
            return null;
        }
    }

    @Override
    public Node getNode(final Integer nodeId) throws NodeNotFoundException {
        return clone(getNode0(nodeId));
    }

    @Override
    public Node getNode(final Integer parentNodeId, String path) throws NodeNotFoundException {
        return getNode(parentNodeId, path, false);
    }

    @Override
    public Node getNode(final Integer parentNodeId, String path, boolean autoCreate) {
        return getNode(parentNodeId, path, autoCreate, null);
    }

    /**
     * Walks the path one segment at a time from the parent node. Blank segments, such as those
     * from doubled or leading separators, are skipped. Reaching a File before the path ends raises
     * NodeNotFoundException. With autoCreate, missing segments are created as plain nodes owned by
     * userId. A concurrent creation that wins is reread instead of failing.
     */
    public Node getNode(final Integer parentNodeId, String path, boolean autoCreate, String userId) {
        Node node = getNode0(parentNodeId);
        if (StringUtils.isNotBlank(path)) {
            for (String name : Constants.PATH_SEPARATOR.split(path)) {
                if (node instanceof File) {
                    throw new NodeNotFoundException(parentNodeId, path);
                }
                if (!StringUtils.isBlank(name)) {
                    int nodeId = node.getId();
                    try {
                        node = getChildNode(nodeId, name);
                    } catch (NodeNotFoundException e) {
                        if (!autoCreate) {
                            throw e;
                        }
                        try {
                            node = createNode(nodeId, name, userId);
                        } catch (NodeExistsException e1) {
                            node = getChildNode(nodeId, name);
                        }
                    }
                }
            }
        }
        return node;
    }

    public List<Node> getNodes(Integer[] nodeIds) {
        List<Node> nodes = new ArrayList<Node>(nodeIds.length);
        // Any missing id throws and aborts the whole list.
        for (Integer nodeId : nodeIds) {
            nodes.add(getNode(nodeId));
        }
        return nodes;
    }

    public Node getParentNode(final Integer nodeId) throws NodeNotFoundException {
        return getNode(getNode0(nodeId).getParentId());
    }

    @Override
    public Node getChildNode(final Integer nodeId, final String name) throws NodeNotFoundException {
        NodeImpl node = getNode0(nodeId);
        // Without a loaded child list the lookup uses the cache keyed by parent id and name, with
        // a DAO fallback. With a loaded list only that list is consulted, so it must be kept in
        // step with saves and removes.
        if (node.isChildrenUnSet()) {
            return clone(nodeCache.load(new EntityLoader<Node>() {
                @Override
                public Node loadOnMiss() {
                    Node node = nodeDao.getChildNode(nodeId, name);
                    return nodeCache.put(node, node.getId());
                }
            }, nodeId, name));
        } else {
            Node n = node.getChild(name);
            if (n != null) {
                return clone(n);
            } else {
                throw new NodeNotFoundException(nodeId, name);
            }
        }
    }

    @Override
    public List<Node> getChildNodes(final Integer nodeId) {
        NodeImpl node = getNode0(nodeId);
        List<Node> children = node.getChildren();
        if (children == null) {
            children = nodeDao.getChildNodes(nodeId);
            // Only lists under MAX_CACHE_NODE entries are attached to the parent, and their
            // children are cached by id. Larger lists are returned but not kept.
            if (children.size() < MAX_CACHE_NODE) {
                node.setChildren(children);
                for (Node n : children) {
                    nodeCache.put(n, n.getId());
                }
            }
        }
        return children;
    }

    @Override
    public List<Node> getAllChildNodes(Integer nodeId) {
        NodeImpl node = getNode0(nodeId);
        // Descendants are found by full-path prefix in the DAO, not through the cache.
        return nodeDao.getAllChildNodes(node.getFullPath());
    }


    @Override
    public List<File> getAllChildFile(Integer nodeId, int start, int size) {
        NodeImpl node = getNode0(nodeId);
        return nodeDao.getAllChildFiles(node.getFullPath(), start, size);
    }

    @Override
    public int getAllChildFilesCount(Integer nodeId) {
        NodeImpl node = getNode0(nodeId);
        return nodeDao.getAllChildFilesCount(node.getFullPath());
    }

    @Override
    public List<Node> search(Integer nodeId, String keyword) {
        NodeImpl node = getNode0(nodeId);
        return nodeDao.search(node.getFullPath(), keyword);
    }

    @Override
    public List<Node> getPath(Integer nodeId) {
        List<Node> path = new ArrayList<Node>();
        NodeImpl n = getNode0(nodeId);
        // Collects the node and its ancestors, closest first. It stops before the first node of
        // type 2 or 3 or one with no parent, and that stop node is not included.
        while (n.getParentId() != null && n.getType() != 2 && n.getType() != 3) {
            path.add(n);
            n = getNode0(n.getParentId());
        }
        return path;
    }

    public boolean exists(Integer nodeId) {
        // The cache is checked first, so a DAO query happens only for ids not cached.
        return nodeCache.exist(nodeId) || nodeDao.exists(nodeId);
    }

    public boolean isNodeNameUsed(Integer parentNodeId, String name) {
        try {
            return getChildNode(parentNodeId, name) != null;
        } catch (NodeNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isChildNode(Integer parentNodeId, Integer nodeId) {
        try {
            Node pNode = getNode0(parentNodeId);
            Node node = getNode0(nodeId);
            // True when the node's path begins with the parent's full path and the two nodes do
            // not share the same parentId. Missing nodes give false.
            if (node.getPath().startsWith(pNode.getFullPath()) && !node.getParentId().equals(pNode.getParentId())) {
                return true;
            } else {
                return false;
            }
        } catch (NodeNotFoundException ignored) {
            return false;
        }
    }

    @Override
    public Node save(Node node) throws NodeNotFoundException, NodeExistsException {
        return save(node, false);
    }

    @Override
    public Node save(Node node, boolean autoRename) throws NodeNotFoundException, NodeExistsException {
        // Only NodeImpl instances are accepted, since the cast fails otherwise.
        NodeImpl nodeImpl = (NodeImpl) node;
        if (StringUtils.isBlank(nodeImpl.getName())) {
            throw new IllegalArgumentException("node name can not be null");
        } else if (nodeImpl.getType() < 0) {
            throw new IllegalArgumentException("type must greater than 0");
        }
        // Space nodes always get their parent from the node of type -2 (personal) or -3 (work),
        // whatever parent was set on them.
        if (nodeImpl instanceof PersonalSpace) {
            nodeImpl.setParentId(getNodeByType(-2).getId());
        } else if (nodeImpl instanceof WorkSpace) {
            nodeImpl.setParentId(getNodeByType(-3).getId());
        }
        Integer parentId = nodeImpl.getParentId();
        boolean isCreate = nodeImpl.getId() == null;
        // A new node always needs the name check. An existing node needs it only when its name
        // differs from the stored one.
        boolean needCheckName = isCreate;
        String srcName = null;
        long srcSize = 0L;
        // The name check, DAO write and cache/child-list updates run under one lock on this
        // service, so two saves cannot both pass the name check for the same name.
        synchronized (this) {
            if (!isCreate) {
                Node srcNode = getNode0(nodeImpl.getId());
                srcName = srcNode.getName();
                needCheckName = !srcNode.getName().equals(nodeImpl.getName());
                if (nodeImpl instanceof File && srcNode instanceof File) {
                    File file = (File) srcNode;
                    srcSize = file.getSize();
                }
            }
            if (needCheckName && isNodeNameUsed(parentId, nodeImpl.getName())) {
                if (!autoRename) {
                    throw new NodeExistsException(parentId, nodeImpl.getName());
                } else {
                    nodeImpl.setName(rename(parentId, nodeImpl.getName()));
                }
            }
            // The stored path is rebuilt from the parent's full path on every save, which is how
            // moves and savePaths relocate nodes.
            nodeImpl.setPath(getNode0(parentId).getFullPath());
            if (nodeImpl.getOwner() == null) {
                nodeImpl.setOwner(Helper.getCurrentUserId());
            }
            nodeImpl.setUpdateTime(new Date());
            nodeDao.save(nodeImpl);
            // The node is cached under both its id and its parent-plus-name key, so either lookup
            // route finds it.
            nodeCache.put(nodeImpl, nodeImpl.getId());
            nodeCache.put(nodeImpl, parentId, nodeImpl.getName());
            NodeImpl pNode = getNode0(parentId);
            // On update the old name is dropped from the parent's child list. The old
            // parent-plus-name cache key is cleared only when the name actually changed.
            if (srcName != null) {
                pNode.removeChild(srcName);
                if (needCheckName) {
                    nodeCache.clear(nodeImpl.getParentId(), srcName);
                }
            }
            pNode.addChild(nodeImpl);
        }
        if (nodeImpl instanceof File) {
            try {
                File file = (File) nodeImpl;
                ((SpaceImpl) getSpace(nodeImpl.getId())).setUsed(file.getSize() - srcSize);
                // A preview is made only when previews are enabled, the stored file exists and no
                // preview file exists yet.
                if (enablePreview && file.isDocument()) {
                    PreviewFile pf = new PreviewFile(file);
                    if (fileService.getFile(file).exists() && !fileService.getFile(pf).exists()) {
                        fileService.createPreviewFile(pf);
                    }
                }
                //使用标志位判断是否存数据库,默认不存
                boolean databaseFile=AppConfig.getBooleanProperty("file.store.to.database",false);
                if(databaseFile) {
                    try {
                        if (StringUtils.isNotBlank(file.getStoreUrl()) ) {
                            byte[] bytes = file2Bytes(file);
                            if (bytes.length > 0) {
                                nodeImpl.setFileContent(bytes);
                                nodeDao.saveFileContent(nodeImpl);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("save file content error:", ex);
                    }
                }
            } catch (Exception e) {
                // Failures in this post-save file handling are logged and the save still returns
                // the node.
                logger.error("process file error:", e);
            }
        }
        return clone(nodeImpl);
    }

    @Override
    public Node createNode(Integer parentId, String name, String viewName, String description,
                           Integer scope, String owner, Map<String, String> attributes) {
        NodeImpl node = new NodeImpl();
        node.setParentId(parentId);
        node.setName(name);
        node.setViewName(viewName);
        node.setDescription(description);
        // A null scope leaves the node's own default in place.
        if (scope != null)
            node.setScope(scope);
        node.setOwner(owner);
        node.setAttributes(attributes);
        return save(node);
    }

    @Override
    public Node createNode(Integer parentId, String name) {
        return createNode(parentId, name, null, null, null, null, null);
    }

    public Node createNode(Integer parentId, String name, String userId) {
        return createNode(parentId, name, null, null, null, userId, null);
    }

    public Space createWorkSpace(String name, String viewName, Long size, String description,
                                 Map<String, String> attributes) {
        WorkSpace node = new WorkSpace();
        node.setName(name);
        node.setViewName(viewName);
        node.setDescription(description);
        node.setAttributes(attributes);
        node.setSize(size);
        return (Space) save(node);
    }

    public Space createWorkSpace(String name) {
        // A size of -1 makes hasCapacity accept any amount for this space.
        return createWorkSpace(name, null, -1L, null, null);
    }

    /**
     * Splits at the last dot and inserts "_" plus a counter before the extension. For example,
     * "report.txt" becomes base "report" and ext ".txt", and the first candidate is
     * "report_1.txt". A name without a dot gets an empty extension.
     */
    private String rename(Integer nodeId, String fileName) {
        int index = fileName.lastIndexOf('.');
        String name = index > -1 ? fileName.substring(0, index) : fileName, ext = index > -1 ? fileName.substring(index) : "";
        String name1 = name + "_1" + ext;
        int i = 1;
        while (isNodeNameUsed(nodeId, name1)) {
            name1 = name + '_' + i + ext;
            i++;
        }
        return name1;
    }

    @Override
    public void remove(final Integer nodeId) {
        Node node = getNode0(nodeId);
        // Only nodes of type 0 or 1 are removed, and other types are left untouched. For a folder,
        // every descendant found by full-path prefix is deleted as well.
        if (node != null && (node.getType() == 0
                || node.getType() == 1)) {
            deleteSingleNode(node);
            if (!(node instanceof File)) {
                for (Node n : nodeDao.getAllChildNodes(node.getFullPath())) {
                    deleteSingleNode(n);
                }
            }
            // The cached parent's child list is updated so later getChildNode calls stop finding
            // the removed node.
            getNode0(node.getParentId()).removeChild(node.getName());
        }
        if(logger.isInfoEnabled()) {
            logger.info("***removing node_id:[" + nodeId + "],node_name:[" + node.getViewName() + "]***");
        }
    }

    /**
     * For files the stored content is deleted and the space usage is reduced by the file size.
     * Cache entries under both keys are then cleared and the DAO row removed. Any failure is
     * swallowed, so remove keeps going with the other nodes.
     */
    protected void deleteSingleNode(Node node) {
        try {
            if (node instanceof File) {
                File file = (File) node;
                fileService.delete(file);
                ((SpaceImpl) getSpace(file.getId())).setUsed(-file.getSize());
            }
            nodeCache.clear(node.getId());
            nodeCache.clear(node.getParentId(), node.getName());
            nodeDao.remove(node.getId());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void remove(final Integer[] nodeIds) {
        for (Integer nodeId : nodeIds) {
            remove(nodeId);
        }
    }

    @Override
    public void copy(final Integer[] nodeIds, final Integer destNodeId, boolean cover) {
        for (Integer nodeId : nodeIds) {
            try {
                // A missing source or destination skips that id and the loop continues.
                copyNode(getNode0(nodeId), getNode0(destNodeId), cover);
            } catch (NodeNotFoundException ignored) {
            }
        }
    }

    private void copyNode(Node node, Node destNode, boolean cover) {
        // Copying is skipped when source and destination are the same, when the destination is
        // already the source's parent, or when the destination lies below the source.
        if (node.getId().equals(destNode.getId()) || node.getParentId().equals(destNode.getId())
                || isChildNode(node.getId(), destNode.getId())) {
            return;
        }
        boolean isFile = node instanceof File;
        NodeImpl sameNameNode = null, newNode = (NodeImpl) clone(node);
        try {
            sameNameNode = (NodeImpl) getChildNode(destNode.getId(), node.getName());
        } catch (NodeNotFoundException ignored) {
        }
        // With cover, a same-name file is removed and replaced by a file, and a same-name folder
        // is merged into by a folder. A file/folder mismatch skips the node. Without cover,
        // save(newNode, true) renames the copy instead.
        if (sameNameNode != null && cover) {
            if (isFile) {
                if (sameNameNode instanceof File)
                    remove(sameNameNode.getId());
                else
                    return;
            } else {
                if (!(sameNameNode instanceof File)) {
                    sameNameNode.setViewName(node.getViewName());
                    sameNameNode.setOwner(node.getOwner());
                    sameNameNode.setScope(node.getScope());
                    sameNameNode.setDescription(node.getDescription());
                    sameNameNode.setAttributes(node.getAttributes());
                    newNode = sameNameNode;
                } else {
                    return;
                }
            }
        }
        if (isFile) {
            File file = (File) newNode;
            // Clearing the store URL makes copyTo give the copy its own stored content rather than
            // pointing at the source's.
            file.setStoreUrl(null);
            fileService.copyTo((File) node, file);
        } else if (newNode != sameNameNode) {
            // The copy starts with an empty child list so it does not share the source's children;
            // they are copied one by one below. A merged same-name folder keeps its id and children.
            newNode.setChildren(Collections.<Node>emptyList());
        }
        // A fresh copy loses its id so save inserts it. A merged folder keeps its id so save
        // updates it.
        if (newNode != sameNameNode)
            newNode.setId(null);
        newNode.setParentId(destNode.getId());
        if (!cover)
            save(newNode, true);
        else
            save(newNode);
        if (!isFile) {
            // Children are copied into newNode after its save, so newNode has an id for them to
            // hang under.
            for (Node n : getChildNodes(node.getId())) {
                copyNode(n, newNode, cover);
            }
        }
    }

    @Override
    public void move(final Integer[] nodeIds, final Integer destNodeId, boolean cover) {
        for (Integer nodeId : nodeIds) {
            try {
                moveNode(getNode0(nodeId), getNode0(destNodeId), cover);
            } catch (NodeNotFoundException ignored) {
            }
        }
    }

    private void moveNode(Node node, Node destNode, boolean cover) {
        // The same guards as copyNode stop a node being moved onto itself, into its current
        // parent, or below itself.
        if (node.getId().equals(destNode.getId()) || node.getParentId().equals(destNode.getId())
                || isChildNode(node.getId(), destNode.getId())) {
            return;
        }
        boolean isFile = node instanceof File;
        NodeImpl sameNameNode = null;
        try {
            sameNameNode = (NodeImpl) getChildNode(destNode.getId(), node.getName());
        } catch (NodeNotFoundException ignored) {
        }
        if (sameNameNode != null) {
            if (isFile) {
                // A file moves over a same-name file only with cover. Otherwise the move of this
                // node is skipped.
                if (sameNameNode instanceof File && cover)
                    remove(sameNameNode.getId());
                else
                    return;
            } else {
                if (!(sameNameNode instanceof File) && cover) {
                    sameNameNode.setViewName(node.getViewName());
                    sameNameNode.setOwner(node.getOwner());
                    sameNameNode.setScope(node.getScope());
                    sameNameNode.setDescription(node.getDescription());
                    sameNameNode.setAttributes(node.getAttributes());
                    // The same-name folder stays listed; the source's children go into it, and
                    // the source goes once it is empty.
                    save(sameNameNode);
                    for (Node n : getChildNodes(node.getId())) {
                        moveNode(n, sameNameNode, cover);
                    }
                    // The source folder is removed only if every child was moved out. Children
                    // skipped because of conflicts keep it alive.
                    if (getChildNodes(node.getId()).isEmpty())
                        remove(node.getId());
                    return;
                } else {
                    return;
                }
            }
        }
        // The old parent is read before the parent id changes, so its child list and name cache
        // key can be cleaned after the save.
        NodeImpl pNode = getNode0(node.getParentId());
        ((NodeImpl) node).setParentId(destNode.getId());
        save(node);
        pNode.removeChild(node.getName());
        nodeCache.clear(pNode.getId(), node.getName());
        if (!isFile) {
            // A moved folder's descendants still hold the old path, so they are saved again to
            // take the new one.
            savePaths(node);
        }
    }

    /**
     * Saves the descendants again, each after its parent, so that they take the path of the
     * moved folder's new place.
     */
    private void savePaths(Node folder) {
        for (Node n : getChildNodes(folder.getId())) {
            save(n);
            if (!(n instanceof File))
                savePaths(n);
        }
    }


    /**
     * Writes the archive through the file service first and creates the node with save only after
     * the stream is closed. A failure throws FileIOException and creates no node.
     */
    @Override
    public void zip(final Integer[] nodeIds, final Integer destNodeId, final String name) throws NodeExistsException {
        if (isNodeNameUsed(destNodeId, name)) {
            throw new NodeExistsException(destNodeId, name);
        }
        File file = new File();
        file.setParentId(destNodeId);
        file.setName(name);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(fileService.getFileOutputStream(file));
            // Entry names are written in GBK, the same charset unzip uses when reading names.
            zos.setEncoding("GBK");
            for (Integer nodeId : nodeIds) {
                Node topNode = getNode0(nodeId);
                if (topNode instanceof File) {
                    addNodeToZip((File) topNode, topNode.getName(), zos);
                } else {
                    // For a folder only its files get entries, so empty folders do not appear in
                    // the archive.
                    List<Node> nodes = getAllChildNodes(nodeId);
                    for (Node node : nodes) {
                        if (node instanceof File) {
                            addNodeToZip((File) node, getAbsFileName(node.getId(), nodeId), zos);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("create zip file :[{}] error", file, e);
            throw new FileIOException("Failed to create zip file:" + file, e);
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException ignored) {
            }
        }
        save(file);
    }

    private void addNodeToZip(File file, String zipEntryName, ZipOutputStream zos) {
        InputStream is = null;
        try {
            zos.setEncoding("GBK");
            ZipEntry ze = new ZipEntry(zipEntryName);
            // Size comes from the node record and the CRC is filled in after the data has been
            // streamed through it.
            ze.setSize(file.getSize());
            ze.setTime(file.getUpdateTime().getTime());
            ze.setCrc(0L);
            CRC32 crc = new CRC32();
            crc.reset();
            zos.putNextEntry(ze);
            is = fileService.getFileInputStream(file);
            int readLen;
            byte[] buf = new byte[5120];
            while ((readLen = is.read(buf, 0, buf.length)) != -1) {
                zos.write(buf, 0, readLen);
                crc.update(buf, 0, readLen);
            }
            ze.setCrc(crc.getValue());
        } catch (IOException e) {
            logger.error("zip error", e);
            throw new FileIOException("Failed to add file to zip:" + file, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds the entry name from the top node's name down to the file. For example, top folder
     * "docs" with file "b.txt" inside its child "a" gives "docs/a/b.txt". When nodeId is the top
     * node the name is that node's name alone.
     */
    private String getAbsFileName(Integer nodeId, Integer topNodeId) {
        List<String> paths = new ArrayList<String>();
        Node topNode = getNode0(topNodeId);
        if (!nodeId.equals(topNodeId)) {
            Node node = getNode0(nodeId);
            while (!node.getId().equals(topNodeId)) {
                paths.add(node.getName());
                node = getNode0(node.getParentId());
            }
        }
        StringBuilder sb = new StringBuilder(topNode.getName());
        for (int i = paths.size() - 1; i > -1; i--) {
            sb.append("/").append(paths.get(i));
        }
        return sb.toString();
    }

    @Override
    public void unzip(final Integer nodeId, String name, boolean cover) {
        File file = (File) getNode0(nodeId);
        Node topNode;
        // With a name, entries go into a child of the zip's parent with that name. A same-name
        // file is removed under cover, and the thrown NodeNotFoundException sends control into the
        // branch that creates the folder. Without a name, entries go into the zip's own parent
        // folder.
        if (name != null) {
            try {
                Node sameNameNode = getChildNode(file.getParentId(), name);
                if (cover && sameNameNode instanceof File) {
                    remove(sameNameNode.getId());
                    throw new NodeNotFoundException(sameNameNode.getId());
                } else {
                    topNode = sameNameNode;
                }
            } catch (NodeNotFoundException ignored) {
                topNode = new NodeImpl();
                ((NodeImpl) topNode).setParentId(file.getParentId());
                topNode.setName(name);
                save(topNode);
            }
        } else {
            topNode = getNode0(file.getParentId());
        }
        try {
            java.io.File f = fileService.getFile(file);
            ZipFile zipFile = new ZipFile(f);
            zipFile.setFileNameCharset("GBK");
            List headerList = zipFile.getFileHeaders();
            for (Object header : headerList) {
                FileHeader fileHeader = (FileHeader) header;
                saveZipEntry(topNode, zipFile, fileHeader, cover);
            }
        } catch (Exception e) {
            logger.error("unzip error", e);
        }
    }

    private void saveZipEntry(Node topNode, ZipFile zipFile, FileHeader fileHeader, boolean cover) {
        try {
            String path = fileHeader.getFileName();
            // The part after the last '/' is the file name. Any leading directories are created
            // with getNode's autoCreate below topNode.
            int index = path.lastIndexOf("/");
            String fileName = path.substring(index + 1);
            Node parent = index == -1 ? topNode : getNode(topNode.getId(), path.substring(0, index), true);
            try {
                Node sameNameNode = getChildNode(parent.getId(), fileName);
                // An existing file of that name is replaced only with cover. In every other case
                // the entry is skipped.
                if (cover && sameNameNode instanceof File)
                    remove(sameNameNode.getId());
                else {
                    return;
                }
            } catch (NodeNotFoundException ignored) {
            }
            File file = new File();
            file.setParentId(parent.getId());
            file.setName(fileName);
            fileService.save(file, zipFile.getInputStream(fileHeader));
            save(file);
        } catch (Exception e) {
            logger.error("unzip error", e);
        }
    }

    /**
     * Follows the same steps as the zip4j version for an Ant ZipEntry, also taking the file size
     * from the entry.
     */
    private void saveZipEntry(Node topNode, org.apache.tools.zip.ZipFile zipFile, ZipEntry zipEntry, boolean cover) {
        try {
            String path = zipEntry.getName();
            int index = path.lastIndexOf("/");
            String fileName = path.substring(index + 1);
            Node parent = index == -1 ? topNode : getNode(topNode.getId(), path.substring(0, index), true);
            try {
                Node sameNameNode = getChildNode(parent.getId(), fileName);
                if (cover && sameNameNode instanceof File)
                    remove(sameNameNode.getId());
                else {
                    return;
                }
            } catch (NodeNotFoundException ignored) {
            }
            File file = new File();
            file.setParentId(parent.getId());
            file.setName(fileName);
            file.setSize(zipEntry.getSize());
            fileService.save(file, zipFile.getInputStream(zipEntry));
            save(file);
        } catch (Exception e) {
            logger.error("unzip error", e);
        }
    }

    public void init() {
        // Sets up the root nodes in the DAO before any lookup by type can find them.
        nodeDao.initRoot();
    }

    @Override
    public void clearAll() {
        nodeCache.clearAll();
    }

    /**
     * Reads the stored content into memory in 2048-byte chunks until read returns 0 or less. It
     * returns null when the file is missing or reading fails.
     */
    public byte[] file2Bytes(File file) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = fileService.getFileInputStream(file, 0);
            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
            byte[] buff = new byte[2048]; // buff用于存放循环读取的临时数据
            int rc = 0;
            while ((rc = inputStream.read(buff, 0, buff.length)) > 0) {
                swapStream.write(buff, 0, rc);
            }
            return swapStream.toByteArray();
        } catch (FileNotFoundException fileNotFoundEx) {
            fileNotFoundEx.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                //shut down
                inputStream.close();
            }
        }
    }
}
