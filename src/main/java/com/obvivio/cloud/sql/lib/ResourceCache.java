package com.obvivio.cloud.sql.lib;

import java.util.HashMap;

/**
 * Maps a locale-qualified bundle path to its position in the BundleList.
 */
public class ResourceCache extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
