/*
 * Appends limit and offset clauses to a query; start 20 and size 10 give "sql limit 10 offset 20".
 */
package com.alnerex.common.pagination;

public class LimitOffsetPaginationSQLGetter implements PaginationSQLGetter {

    public String getPaginationSQL(String sql, int start, int size) {
        return sql + " limit " + size + " offset " + start;
    }
}
