/*
 * Wraps the list's own iterator so each element can be read as an Object or, through nextInt, as a
 * Number narrowed to an int; remove acts on the list itself.
 */
package com.obvivio.cloud.sql.lib;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A growable list of values whose iterator also returns int values.
 */
public class ValueList extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	@Override
	public ValueIterator iterator() {
		final Iterator<Object> i = super.iterator();
		return new ValueIterator() {

			public boolean hasNext() {
				return i.hasNext();
			}

			public Object next() {
				return i.next();
			}

			public int nextInt() {
				// A non-Number element throws ClassCastException; a larger value is narrowed by
				// intValue, so Long 4294967297 gives 1.
				return ((Number) i.next()).intValue();
			}

			public void remove() {
				i.remove();
			}
		};
	}
}
