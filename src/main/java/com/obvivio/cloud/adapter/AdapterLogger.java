package com.obvivio.cloud.adapter;

import java.util.logging.Logger;

/**
 * The ErrorFactory of a driver communicator, carrying the communicator's logger to the
 * connections it creates.
 */
public class AdapterLogger extends ErrorFactory {

	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	private final Logger logger;

	public AdapterLogger(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}
}
