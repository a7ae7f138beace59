package com.alnerex.common.pagination;

/**
 * For databases that take LIMIT and OFFSET (H2, MySQL, PostgreSQL).
 */
public class LimitOffsetPaginationSQLGetter implements PaginationSQLGetter {

    public String getPaginationSQL(String sql, int start, int size) {
        return sql + " limit " + size + " offset " + start;
    }
}
