package com.obvivio.cloud.sql;

/**
 * The client for which table operations (TableOp) run.
 */
class SqlClient {

	static String revision = "$Revision: #1 $";
}
