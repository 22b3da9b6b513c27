package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * SQL type names and their codes. The codes are those of java.sql.Types, and the names are the
 * names of its constants (VARCHAR, INTEGER, TIMESTAMP...).
 */
public final class SqlTypes {

	/** java.sql.Types constant names, upper case, to their codes. */
	private static final HashMap<String, Integer> codes = new HashMap<String, Integer>();

	static {
		for (Field f : java.sql.Types.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
				try {
					codes.put(f.getName(), Integer.valueOf(f.getInt(null)));
				} catch (IllegalAccessException e) {
					// public constants are always readable
				}
			}
		}
	}

	/**
	 * Returns the java.sql.Types code of a type given by name (case-insensitive, as in
	 * "VARCHAR") or by its code written as a decimal number (as in "12").
	 *
	 * @param name the type name or code
	 * @return the java.sql.Types code
	 * @throws AdapterException if the name is null or no known type
	 */
	public static int toSqlType(String name) throws AdapterException {
		if (name != null) {
			String s = name.trim();
			Integer code = codes.get(s.toUpperCase());
			if (code != null) {
				return code.intValue();
			}
			try {
				int n = Integer.parseInt(s);
				if (codes.containsValue(Integer.valueOf(n))) {
					return n;
				}
			} catch (NumberFormatException e) {
				// not a number either
			}
		}
		throw new AdapterException("Unknown SQL type: " + name, "HY004", 0);
	}
}
