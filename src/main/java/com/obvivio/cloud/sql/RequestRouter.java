package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the handler of a request: the connection registered under its group.
 */
public final class RequestRouter {

	/**
	 * Handles the requests of one connection and returns the reply.
	 */
	public interface Handler {
		DriverRequest handle(DriverRequest request) throws AdapterException;
	}

	private static final HashMap<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	private static final AtomicInteger ids = new AtomicInteger();

	/**
	 * Returns a new connection id, greater than 0.
	 */
	public static int nextId() {
		return ids.incrementAndGet();
	}

	/**
	 * Registers the handler of a connection.
	 */
	public static void register(int group, Handler handler) {
		synchronized (handlers) {
			handlers.put(Integer.valueOf(group), handler);
		}
	}

	/**
	 * Removes a connection.
	 */
	public static void unregister(int group) {
		synchronized (handlers) {
			handlers.remove(Integer.valueOf(group));
		}
	}

	/**
	 * Returns the handler of the connection; an unknown connection is error 300 (SQLSTATE 08003),
	 * a request with a code other than 0 error 301.
	 */
	public static Handler route(int group, int code) throws AdapterException {
		synchronized (handlers) {
			Handler connection = handlers.get(Integer.valueOf(group));
			if (connection == null) {
				throw ErrorCodes.error(300, group);
			}
			if (code != 0) {
				throw ErrorCodes.error(301, group, code);
			}
			return connection;
		}
	}
}
