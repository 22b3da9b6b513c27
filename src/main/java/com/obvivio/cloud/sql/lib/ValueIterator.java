package com.obvivio.cloud.sql.lib;

import java.util.Iterator;

/**
 * An iterator over the values of a ValueList; nextInt returns the next value as an int.
 */
public interface ValueIterator extends Iterator<Object> {

	int nextInt();
}
