package com.alnerex.common.pagination;

public interface PaginationSQLGetter {
    /**
     * The query limited to size rows, starting after the first start rows.
     */
    String getPaginationSQL(String sql, int start, int size);
}
