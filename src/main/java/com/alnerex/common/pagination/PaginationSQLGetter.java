/*
 * Contract for rewriting a query so that it returns one page of rows.
 */
package com.alnerex.common.pagination;

public interface PaginationSQLGetter {
    String getPaginationSQL(String sql, int start, int size);
}
