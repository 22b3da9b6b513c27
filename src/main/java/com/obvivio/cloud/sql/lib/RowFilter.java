package com.obvivio.cloud.sql.lib;

/**
 * Selects what Row.writeAll writes of a row's cells.
 */
public interface RowFilter {
}
