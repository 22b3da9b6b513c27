package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.AdapterContext;
import com.obvivio.cloud.adapter.AdapterLogger;
import com.obvivio.cloud.adapter.ExecutionContext;
import com.obvivio.cloud.adapter.MapOptions;
import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.Procedure;
import com.obvivio.cloud.adapter.sforce.ApiVersionHolder;
import com.obvivio.cloud.adapter.sforce.SforceOptions;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * A connection of the driver: its adapter, its user and logger, and the context in which its
 * statements are planned and run (the query and execution context of the cursors).
 */
final class Session implements AdapterContext, ExecutionContext, RequestRouter.Handler
{
	static String revision = "$Revision: #1 $";

	/** The name of the metadata schema of a Salesforce connection */
	static final String SCHEMA_NAME = "SFORCE";

	final Logger logger;

	/** Serializes the cache refreshes of the connection */
	final Locks locks = new Locks();

	private final String userName;
	private final MapOptions options = new SforceOptions();
	private final ArrayList<AdapterException> warnings = new ArrayList<AdapterException>();
	private AbstractAdapter adapter;
	private int id;

	private Session(Logger logger, String userName)
	{
		this.logger = logger;
		this.userName = userName;
	}

	/**
	 * Checks the names the driver gives the communicator: the driver name must be a non-empty
	 * name of letters, digits, '_' and '.', and the dummy must be given (it may be empty).
	 */
	static void validate(String dummy, String driverName)
	{
		if (dummy == null || driverName == null || driverName.length() == 0) {
			throw new IllegalArgumentException("Invalid driver name or key"); //$NON-NLS-1$
		}
		for (int i = 0; i < driverName.length(); i++) {
			char c = driverName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
				throw new IllegalArgumentException("Invalid driver name: " + driverName); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The logger suffix of a driver: the last part of its dotted name, in lower case.
	 */
	static String driverSuffix(String driverName)
	{
		return driverName.substring(driverName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Opens a connection: creates the Salesforce adapter from the connection properties, logs
	 * in, registers the connection and replies with its description.
	 */
	static DriverRequest connect(Logger logger, AdapterLogger errors, DriverRequest request)
			throws AdapterException
	{
		Session session = new Session(logger, property(request.properties, "User")); //$NON-NLS-1$
		ApiVersionHolder driver = new ApiVersionHolder();
		AbstractAdapter adapter = driver.createAdapter(session, request.properties,
				new MetadataContext(SCHEMA_NAME));
		adapter.errors = errors;
		adapter.connect();
		session.adapter = adapter;
		session.id = RequestRouter.nextId();
		RequestRouter.register(session.id, session);

		DriverRequest reply = new DriverRequest(DriverRequest.CONNECT, session.id, 0);
		reply.description = adapter.getConnectionEndpoint() + " API " //$NON-NLS-1$
				+ adapter.getApiVersionName();
		return reply;
	}

	/**
	 * The value of a key of a "Key=Value;Key=Value" property string (keys ignore case), or
	 * null.
	 */
	private static String property(String properties, String key)
	{
		if (properties == null) {
			return null;
		}
		String[] pairs = properties.split(";"); //$NON-NLS-1$
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && pairs[i].substring(0, eq).trim().equalsIgnoreCase(key)) {
				return pairs[i].substring(eq + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Handles a request of the connection.
	 */
	public DriverRequest handle(DriverRequest request) throws AdapterException
	{
		switch (request.type) {
		case DriverRequest.DISCONNECT:
			RequestRouter.unregister(id);
			adapter.disconnect();
			return new DriverRequest(DriverRequest.RESULT, id, 0);
		case DriverRequest.PROCEDURES: {
			DriverRequest reply = new DriverRequest(DriverRequest.RESULT, id, 0);
			reply.addColumn("PROCEDURE_NAME", Types.VARCHAR); //$NON-NLS-1$
			Procedure[] procedures = adapter.getProcedures();
			for (int i = 0; i < procedures.length; i++) {
				reply.addRow(new Object[] { procedures[i].getName() });
			}
			return reply;
		}
		case DriverRequest.SCHEMAS:
			throw new AdapterException("The schema map comes with issue 4", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		case DriverRequest.EXECUTE:
			return execute(request);
		}
		throw new AdapterException("Request " + request.type + " is not supported", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Runs one SQL statement of an EXECUTE request: the first words of the statement choose
	 * its kind, and the reply is a RESULT with its rows or update count and warnings.
	 */
	private DriverRequest execute(DriverRequest request) throws AdapterException
	{
		DriverRequest reply = new DriverRequest(DriverRequest.RESULT, id, request.code);
		Tokenizer tokenizer = new Tokenizer(request.sql);
		String first = tokenizer.getString().toUpperCase(Locale.ROOT);
		String second = tokenizer.getString().toUpperCase(Locale.ROOT);
		if (first.equals("SELECT") || first.equals("(")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new AdapterException("SELECT comes with issue 5", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (first.equals("INSERT") || first.equals("UPDATE") //$NON-NLS-1$ //$NON-NLS-2$
				|| first.equals("DELETE") || first.equals("UPSERT")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new AdapterException(first + " comes with issue 8", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (first.equals("CALL")) { //$NON-NLS-1$
			throw new AdapterException("CALL comes with issues 10 and 11", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (second.equals("VIEW")) { //$NON-NLS-1$
			throw new AdapterException("Views come with issue 7", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (second.equals("TABLE") && !first.equals("SET")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new AdapterException("DDL comes with issue 12", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (second.equals("CACHE") || first.equals("SET")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new AdapterException("Caches come with issue 13", "HYC00", 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		throw ErrorCodes.error(11, first);
	}

	/**
	 * The adapter that serves the table.
	 */
	final AbstractAdapter getAdapter(MetadataSet table)
	{
		return adapter;
	}

	/**
	 * The user of a connection sees every schema of its map.
	 */
	final boolean isAdmin()
	{
		return true;
	}

	final String getUserName()
	{
		return userName;
	}

	/**
	 * A new name, read with the case rule of unquoted names.
	 */
	final Names.Ref newNameRef(String name)
	{
		return new Names.Ref(name, false, null);
	}

	// AdapterContext

	public MapOptions getOptions()
	{
		return options;
	}

	public MetadataMap getMetadataMap()
	{
		return adapter == null ? null : adapter.getMetadata().getSchema();
	}

	public ExecutionContext getExecutionContext()
	{
		return this;
	}

	// ExecutionContext

	public void beforeCall() throws AdapterException
	{
	}

	public void addWorkUnits(int count)
	{
	}

	public void addWarning(AdapterException warning)
	{
		warnings.add(warning);
	}

	/**
	 * The lock that cache refreshes of a connection hold while they run.
	 */
	static final class Locks
	{
		private final ReentrantLock lock = new ReentrantLock();

		/**
		 * Takes the lock and returns the memento that releases it.
		 *
		 * @param limit the call limit of the refresh
		 * @param count the number of holds taken
		 */
		final Object acquire(int limit, int count)
		{
			lock.lock();
			return lock;
		}

		final void release(Object memento)
		{
			((ReentrantLock) memento).unlock();
		}
	}
}
