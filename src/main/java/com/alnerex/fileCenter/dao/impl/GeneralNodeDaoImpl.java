/*
 * Keeps the node tree in the table t_fc_node through a SimpleJdbcTemplate that setDataSource
 * builds and every query then uses. Writes go through save, which picks insert or update by
 * whether the id is null; both bind values through createNodeParameterSource. Reads go through
 * NodeRowMapper, which builds a subclass from node_type and, for a space, runs a further sum query
 * for that row. Each write and read ends in completeNode, which sets the icon. Queries for the
 * nodes under a path select rows whose path column starts with the given string. File content is
 * read and written only while the file.store.to.database setting is true.
 */
package com.alnerex.fileCenter.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alnerex.common.pagination.PaginationSQLGetter;
import com.alnerex.config.AppConfig;
import com.alnerex.fileCenter.dao.NodeDao;
import com.alnerex.fileCenter.ex.NestedRuntimeException;
import com.alnerex.fileCenter.ex.NodeNotFoundException;
import com.alnerex.fileCenter.model.Node;
import com.alnerex.fileCenter.model.Space;
import com.alnerex.fileCenter.model.impl.File;
import com.alnerex.fileCenter.model.impl.NodeImpl;
import com.alnerex.fileCenter.model.impl.PersonalSpace;
import com.alnerex.fileCenter.model.impl.SpaceImpl;
import com.alnerex.fileCenter.model.impl.WorkSpace;
import com.alnerex.fileCenter.service.MimeTypeService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;
import org.springframework.stereotype.Repository;

/**
 * Registered as the bean named nodeDao; the autowired fields and the template are set by Spring,
 * so an instance built with new has them null.
 */
@Repository("nodeDao")
public class GeneralNodeDaoImpl implements NodeDao {
    private static final Logger logger = LoggerFactory.getLogger(GeneralNodeDaoImpl.class);

    /**
     * Built in setDataSource and null until Spring calls that setter.
     */
    private SimpleJdbcTemplate simpleJdbcTemplate;
    @Autowired
    private MimeTypeService mimeTypeService;
    @Autowired
    private DataFieldMaxValueIncrementer nodeIdGenerator;
    @Autowired
    private PaginationSQLGetter paginationSQLGetter;


    @Autowired
    public void setDataSource(DataSource dataSource) {
        simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
    }

	@Override
    public void initRoot() {
        try {
            getNode(null, -1);
        } catch (NodeNotFoundException e) {
            logger.info("ROOT not exist create it");
            String sql = "insert into t_fc_node (id,node_name,node_type,update_time,path) values (1,'ROOT',-1,'2011-01-01','/')";
            simpleJdbcTemplate.update(sql);
        }
        try {
            getNode(null, -2);
        } catch (NodeNotFoundException e) {
            logger.info("PERSONAL_ROOT not exist create it");
            String sql = "insert into t_fc_node (id,parent_id,node_name,node_type,update_time,path) values (2,1,'PERSONALROOT',-2,'2011-01-01','/1/')";
            simpleJdbcTemplate.update(sql);
        }
        try {
            getNode(null, -3);
        } catch (NodeNotFoundException e) {
            logger.info("WORK_ROOT not exist create it");
            String sql = "insert into t_fc_node (id,parent_id,node_name,node_type,update_time,path) values (3,1,'WORKROOT',-3,'2011-01-01','/1/')";
            simpleJdbcTemplate.update(sql);
        }
    }

	@Override
	public Node save(Node node) throws NodeNotFoundException {
        NodeImpl n = (NodeImpl) node;
        if (n.getId() == null) {
            n.setId(nodeIdGenerator.nextIntValue());
            return insert(n);
        } else {
            return update(n);
        }
    }

	@Override
    public Node saveFileContent(Node node) throws NodeNotFoundException {
        NodeImpl n = (NodeImpl) node;
        boolean databaseFile = AppConfig.getBooleanProperty("file.store.to.database", false);
        if (databaseFile) {
            String sql = "update t_fc_node set file_content=:file_content where id=:id";
            int cnt = simpleJdbcTemplate.update(sql, createNodeParameterSource(n));
            if (cnt == 0) {
                throw new NodeNotFoundException(n.getId());
            }
            logger.debug("update node ({}) success",node);
        }
        return completeNode(n);
    }

    /**
     * Binds every column except file_content, which saveFileContent writes separately.
     */
    private Node insert(NodeImpl node) {
        String sql = "insert into t_fc_node (id,parent_id,node_name,view_name,node_type,scope,description,owner,update_time,path,node_size,store_url,attributes) values (:id,:parent_id,:name,:view_name,:type,:scope,:description,:owner,:update_time,:path,:size,:store_url,:attributes)";
        simpleJdbcTemplate.update(sql, createNodeParameterSource(node));
        logger.debug("insert node ({}) success", node);
        return completeNode(node);
    }

    /**
     * Overwrites every column except id and file_content; cnt is the number of rows changed, zero
     * when no row has the id.
     */
    private Node update(NodeImpl node) throws NodeNotFoundException {
        String sql = "update t_fc_node set parent_id=:parent_id,node_name=:name,view_name=:view_name,node_type=:type,scope=:scope,description=:description,owner=:owner,update_time=:update_time,path=:path,node_size=:size,store_url=:store_url,attributes=:attributes where id=:id";
        int cnt = simpleJdbcTemplate.update(sql, createNodeParameterSource(node));
        if (cnt == 0) {
            throw new NodeNotFoundException(node.getId());
        }
        logger.debug("update node ({}) success",node);
        return completeNode(node);
    }

    /**
     * Spaces bind their size, files their size and store URL, and any other node binds null for
     * both. Attributes become a JSON string, or null when the map is null or empty, so an empty
     * map is stored as NULL and mapRow then leaves the attributes unset.
     */
    private MapSqlParameterSource createNodeParameterSource(NodeImpl node) {
        Map<String, String> attrs = node.getAttributes();
        Long size = null;
        String storeUrl = null;
        if (node instanceof Space) {
            size = ((Space) node).getSize();
        } else if (node instanceof File) {
            size = ((File) node).getSize();
            storeUrl = ((File) node).getStoreUrl();
        }
        return new MapSqlParameterSource()
                .addValue("id", node.getId())
                .addValue("parent_id", node.getParentId())
                .addValue("name", node.getName())
                .addValue("view_name", node.getViewName())
                .addValue("type", node.getType())
                .addValue("description", node.getDescription())
                .addValue("owner", node.getOwner())
                .addValue("update_time", node.getUpdateTime())
                .addValue("path", node.getPath())
                .addValue("scope", node.getScope())
                .addValue("size", size)
                .addValue("store_url", storeUrl)
                .addValue("file_content", node.getFileContent())
                .addValue("attributes", attrs != null && attrs.size() > 0 ? com.alibaba.fastjson.JSON.toJSONString(attrs) : null);
    }

    @Override
    public boolean exists(Integer nodeId) {
        // Any count above zero means a row with the id is present.
        String sql = "select count(0) from t_fc_node where id=?";
        return simpleJdbcTemplate.queryForInt(sql, nodeId) > 0;
    }

	@Override
	public void remove(Integer nodeId) {
		String sql = "delete from t_fc_node where id=?";
		simpleJdbcTemplate.update(sql, nodeId);
		logger.debug("remove node,id:({})", nodeId);
	}

	@Override
    public Node getParentNode(Integer nodeId) throws NodeNotFoundException {
        String sql = "select t1.* from t_fc_node t1 left join t_fc_node t2 on t2.parent_id=t1.id where t2.id=?";
        try {
            return simpleJdbcTemplate.queryForObject(sql, new NodeRowMapper(), nodeId);
        } catch (EmptyResultDataAccessException e) {
            throw new NodeNotFoundException(nodeId);
        }
    }

    @Override
    public Node getNode(String name, int type) throws NodeNotFoundException {
        try {
            if (type == 3) {
                String sql = "select * from t_fc_node where node_type=? and owner=?";
                return simpleJdbcTemplate.queryForObject(sql, new NodeRowMapper(), type, name);
            } else {
                if (StringUtils.isNotBlank(name)) {
                    String sql = "select * from t_fc_node where node_type=? and node_name=?";
                    return simpleJdbcTemplate.queryForObject(sql, new NodeRowMapper(), type, name);
                } else {
                    String sql = "select * from t_fc_node where node_type=?";
                    return simpleJdbcTemplate.queryForObject(sql, new NodeRowMapper(), type);
                }
            }
        } catch (EmptyResultDataAccessException e) {
            throw new NodeNotFoundException("type:[" + type + "] name:[" + name + "]");
        }
    }

	@Override
	public Node getNode(Integer nodeId) throws NodeNotFoundException {
        String sql = "select * from t_fc_node where id=?";
        try {
            return simpleJdbcTemplate.queryForObject(sql, new NodeRowMapper(), nodeId);
        } catch (EmptyResultDataAccessException e) {
            throw new NodeNotFoundException(nodeId);
        }
    }

	@Override
	public Node getChildNode(Integer parentNodeId, String name) {
        String sql = "select * from t_fc_node where parent_id=? and node_name=?";
        try {
            return simpleJdbcTemplate.queryForObject(sql, new NodeRowMapper(), parentNodeId, name);
        } catch (EmptyResultDataAccessException e) {
            throw new NodeNotFoundException(parentNodeId, name);
        } catch (IncorrectResultSizeDataAccessException e) {
            logger.error("node [{}] under [{}] duplicate", new Object[]{name, parentNodeId}, e);
            throw new NestedRuntimeException("node [" + name + "] under [" + parentNodeId + "] duplicate", e);
        }
    }

    @Override
    public List<Node> search(String path, String keyword) {
        String sql = "select * from t_fc_node where path like ? and (node_name like ? or description like ?) order by node_type asc,node_name asc";
        return simpleJdbcTemplate.query(sql, new NodeRowMapper(), path + "%", "%" + keyword + "%", "%" + keyword + "%");
    }

	@Override
	public List<Node> getChildNodes(Integer nodeId) {
		String sql = "select * from t_fc_node where parent_id=? order by node_type asc,node_name asc";
        String countSql = "select t1.id,count(t2.id) as node_count from t_fc_node t1 left join t_fc_node t2 on t2.parent_id=t1.id where t1.parent_id=? group by t1.id";
        List<Node> nodes = simpleJdbcTemplate.query(sql, new NodeRowMapper(), nodeId);
        // With no children the count query is skipped and the empty list is returned.
        if (nodes.size() > 0) {
            final Map<Integer, Integer> map = new HashMap<Integer, Integer>(nodes.size());
            simpleJdbcTemplate.getJdbcOperations().query(countSql, new Object[]{nodeId}, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					map.put(rs.getInt("id"), rs.getInt("node_count"));
				}
            });
            for (Node node : nodes) {
            	((NodeImpl) node).setChildCount(map.get(node.getId()));
            }
        }
        return nodes;
    }

    @Override
    public List<Node> getAllChildNodes(String fullPath) {
        String sql = "select * from t_fc_node where path like ? order by node_type asc,node_name asc";
        return simpleJdbcTemplate.query(sql, new NodeRowMapper(), fullPath + "%");
    }

	@Override
    public List<File> getAllChildFiles(String fullPath, int start, int size) {
        String sql = "select * from t_fc_node where node_type=1 and path like ? order by node_type asc,node_name asc";
        List<Node> nodes = simpleJdbcTemplate.query(paginationSQLGetter.getPaginationSQL(sql, start, size), new NodeRowMapper(), fullPath + "%");
        List<File> files = new ArrayList<File>(nodes.size());
        for (Node node : nodes) {
            files.add((File) node);
        }
        return files;
    }

	@Override
    public int getAllChildFilesCount(String fullPath) {
        String sql = "select count(0) from t_fc_node where node_type=1 and path like ?";
        return simpleJdbcTemplate.queryForInt(sql, fullPath + "%");
    }

	@Override
	public long getUsedSize(String fullPath) {
        String sql = "select sum(node_size) from t_fc_node where path like ?";
        return simpleJdbcTemplate.queryForLong(sql, fullPath + "%");
    }

	@Override
	public boolean hasLinkFile(String storeUrl) {
		String sql = "select count(0) from t_fc_node where store_url=?";
        return simpleJdbcTemplate.queryForInt(sql, storeUrl) > 1;
	}

	/**
	 * Inner class, not static, because each row calls getUsedSize and completeNode on this DAO.
	 * node_type picks the class: 1 File, 2 WorkSpace, 3 PersonalSpace, and any other value, the
	 * negative root types included, a plain NodeImpl.
	 */
	private class NodeRowMapper implements ParameterizedRowMapper<Node> {
        @Override
        public NodeImpl mapRow(ResultSet rs, int rownum) throws SQLException {
            int type = rs.getInt("node_type");
            String name = rs.getString("node_name");
            NodeImpl node;
            switch (type) {
                case 2:
                    node = new WorkSpace();
                    ((WorkSpace) node).setSize(rs.getLong("node_size"));
                    break;
                case 3:
                    node = new PersonalSpace();
                    ((PersonalSpace) node).setSize(rs.getLong("node_size"));
                    break;
                case 1:
                    node = new File();
                    ((File) node).setSize(rs.getLong("node_size"));
                    ((File) node).setStoreUrl(rs.getString("store_url"));
                    break;
                default:
                    node = new NodeImpl();
                    break;
            }
            node.setId(rs.getInt("id"));
            // getInt returns 0 for a NULL column, so ROOT, inserted without parent_id, is read
            // with parent id 0.
            node.setParentId(rs.getInt("parent_id"));
            node.setName(name);
            node.setType(type);
            node.setScope(rs.getInt("scope"));
            node.setDescription(rs.getString("description"));
            node.setOwner(rs.getString("owner"));
            node.setUpdateTime(rs.getTimestamp("update_time"));
            node.setViewName(rs.getString("view_name"));
            node.setPath(rs.getString("path"));
            // a space uses the sum of the sizes under its full path
            if (node instanceof SpaceImpl)
                ((SpaceImpl) node).setUsed(getUsedSize(node.getFullPath()));
            // Attributes JSON that fails to parse is logged and dropped, so the row still maps
            // with its attributes unset.
            String attrs = rs.getString("attributes");
            if (StringUtils.isNotEmpty(attrs)) {
                try {
                    node.setAttributes(com.alibaba.fastjson.JSON.parseObject(attrs, Map.class));
                } catch (Exception e) {
                    logger.error("parse attributes [{}] to map error", attrs, e);
                }
            }
            // The setting is read for each row; when it is on, any failure reading the blob aborts
            // the whole query as an SQLException.
            boolean databaseFile = AppConfig.getBooleanProperty("file.store.to.database", false);
            if (databaseFile) {
                try {
                    Blob fileBytes = rs.getBlob("file_content");
                    node.setFileContent(blobToBytes(fileBytes));
                } catch (Exception ex) {
                    throw new SQLException("can not read file content", ex);
                }
            }
            return completeNode(node);
        }
    }

    /**
     * Spaces get space.gif, files an icon that mimeTypeService picks from the name, and every
     * other node folder.gif; Space is tested first.
     */
    private NodeImpl completeNode(NodeImpl node) {
        if (node instanceof Space) {
        	node.setIcon("space.gif");
        } else if (node instanceof File) {
        	node.setIcon(mimeTypeService.getIcon(node.getName()));
        } else {
        	node.setIcon("folder.gif");
        }
        return node;
    }

    /**
     * Copies the blob into a single array sized by blob.length(), filling it over as many reads as
     * the stream needs.
     */
    private byte[] blobToBytes(Blob blob) {
        byte[] b = null;
        InputStream is = null;
        if (blob != null) {
            try {
                is = blob.getBinaryStream();
                b = new byte[(int) blob.length()];
                // a single read may return fewer bytes than requested
                int offset = 0;
                int read;
                while (offset < b.length && (read = is.read(b, offset, b.length - offset)) > 0) {
                    offset += read;
                }
            } catch (Exception e) {
                // An error is raised rather than a partly filled array. A null blob returns null.
                throw new NestedRuntimeException("can not read blob", e);
            } finally {
                // Closing is tried whether or not reading failed; a failure to close is only
                // printed and replaces neither the result nor the error already thrown.
                try {
                    if (is != null)
                        is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }
}
