package com.obvivio.cloud.adapter;

import java.util.logging.Logger;

/**
 * The ErrorFactory of a driver communicator.
 */
public class AdapterLogger extends ErrorFactory {

	public AdapterLogger(Logger logger) {
	}
}
