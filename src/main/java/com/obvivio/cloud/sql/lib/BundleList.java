package com.obvivio.cloud.sql.lib;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * The loaded resource bundles, addressed by their position.
 */
public class BundleList extends ArrayList<ResourceBundle> {

	private static final long serialVersionUID = 1L;
}
