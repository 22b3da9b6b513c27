package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the handler of a request: the connection registered under its group, or the statement
 * registered under its group and code when the code is not 0.
 */
public final class RequestRouter {

	/**
	 * Handles the requests of one connection or statement and returns the reply.
	 */
	public interface Handler {
		DriverRequest handle(DriverRequest request) throws AdapterException;
	}

	private static final HashMap<Long, Handler> handlers = new HashMap<Long, Handler>();
	private static final AtomicInteger ids = new AtomicInteger();

	private static Long key(int group, int code) {
		return Long.valueOf(((long) group << 32) | (code & 0xFFFFFFFFL));
	}

	/**
	 * Returns a new connection or statement id, greater than 0.
	 */
	public static int nextId() {
		return ids.incrementAndGet();
	}

	/**
	 * Registers the handler of a connection.
	 */
	public static void register(int group, Handler handler) {
		register(group, 0, handler);
	}

	/**
	 * Registers the handler of a statement of a connection (of the connection itself for code 0).
	 */
	public static void register(int group, int code, Handler handler) {
		synchronized (handlers) {
			handlers.put(key(group, code), handler);
		}
	}

	/**
	 * Removes a connection and the statements registered under it.
	 */
	public static void unregister(int group) {
		synchronized (handlers) {
			for (Iterator<Long> i = handlers.keySet().iterator(); i.hasNext();) {
				if ((int) (i.next().longValue() >> 32) == group) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Returns the handler of the connection (code 0) or of its statement; an unknown connection
	 * is error 300 (SQLSTATE 08003), an unknown statement error 301.
	 */
	public static Handler route(int group, int code) throws AdapterException {
		synchronized (handlers) {
			Handler connection = handlers.get(key(group, 0));
			if (connection == null) {
				throw ErrorCodes.error(300, group);
			}
			if (code == 0) {
				return connection;
			}
			Handler statement = handlers.get(key(group, code));
			if (statement == null) {
				throw ErrorCodes.error(301, group, code);
			}
			return statement;
		}
	}
}
