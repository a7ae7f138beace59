CREATE TABLE IF NOT EXISTS t_fc_node (
    id INT PRIMARY KEY,
    parent_id INT,
    node_name VARCHAR(255) NOT NULL,
    view_name VARCHAR(255),
    node_type INT NOT NULL,
    scope INT,
    description VARCHAR(1000),
    owner VARCHAR(100),
    update_time TIMESTAMP,
    path VARCHAR(1000),
    node_size BIGINT,
    store_url VARCHAR(255),
    attributes VARCHAR(4000),
    file_content BLOB
);
CREATE SEQUENCE IF NOT EXISTS seq_fc_node START WITH 4;
