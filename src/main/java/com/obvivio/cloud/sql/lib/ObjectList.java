package com.obvivio.cloud.sql.lib;

import java.util.ArrayList;

/**
 * A growable list of objects.
 */
public class ObjectList extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
