package com.obvivio.cloud.sql;

import java.sql.Types;

/**
 * Data types of the local database. A type is identified by its java.sql.Types code; this class
 * gives the form in which values of each code are held and stored by the local tables.
 */
public final class DataTypes {

	/** Values held as String, stored as a length and UTF-8 bytes. */
	public static final int STORE_STRING = 0;
	/** Values held as Integer, stored as 4 bytes. */
	public static final int STORE_INT = 1;
	/** Values held as Long, stored as 8 bytes. */
	public static final int STORE_LONG = 2;
	/** Values held as Double, stored as 8 IEEE bytes. */
	public static final int STORE_DOUBLE = 3;
	/** Values held as BigDecimal, stored as their string. */
	public static final int STORE_DECIMAL = 4;
	/** Values held as Boolean, stored as one byte. */
	public static final int STORE_BOOLEAN = 5;
	/** Values held as java.sql.Date, stored as 8 bytes of milliseconds. */
	public static final int STORE_DATE = 6;
	/** Values held as java.sql.Time, stored as 8 bytes of milliseconds. */
	public static final int STORE_TIME = 7;
	/** Values held as java.sql.Timestamp, stored as 8 bytes of milliseconds. */
	public static final int STORE_TIMESTAMP = 8;
	/** Values held as byte[], stored as a length and the bytes. */
	public static final int STORE_BINARY = 9;

	/**
	 * Returns the storage form (one of the STORE_ constants) of a java.sql.Types code. Codes
	 * without a form of their own (CHAR, VARCHAR, CLOB, OTHER...) are held as strings.
	 */
	public static int storeForm(int sqlType) {
		switch (sqlType) {
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return STORE_INT;
			case Types.BIGINT:
				return STORE_LONG;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return STORE_DOUBLE;
			case Types.DECIMAL:
			case Types.NUMERIC:
				return STORE_DECIMAL;
			case Types.BOOLEAN:
			case Types.BIT:
				return STORE_BOOLEAN;
			case Types.DATE:
				return STORE_DATE;
			case Types.TIME:
				return STORE_TIME;
			case Types.TIMESTAMP:
				return STORE_TIMESTAMP;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return STORE_BINARY;
			default:
				return STORE_STRING;
		}
	}

	/**
	 * The type of a value or a result column: its java.sql.Types code.
	 */
	public static final class Type {

		/** The java.sql.Types code. */
		public final int sqlType;

		public Type(int sqlType) {
			this.sqlType = sqlType;
		}
	}
}
