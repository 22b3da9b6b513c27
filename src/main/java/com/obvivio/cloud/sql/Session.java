package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.AdapterContext;
import com.obvivio.cloud.adapter.AdapterLogger;
import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.adapter.ExecutionContext;
import com.obvivio.cloud.adapter.MapOptions;
import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.NativeSchema;
import com.obvivio.cloud.adapter.metadata.Procedure;
import com.obvivio.cloud.adapter.metadata.ProcedureParameter;
import com.obvivio.cloud.adapter.ResultSetHandle;
import com.obvivio.cloud.adapter.sforce.SforceDriver;
import com.obvivio.cloud.adapter.sforce.SforceOptions;
import com.obvivio.cloud.adapter.sforce.SforceSchema;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.lib.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * A connection of the driver: its adapter, its user and logger, and the context in which its
 * statements are planned and run (the query and execution context of the cursors).
 */
final class Session implements AdapterContext, ExecutionContext, RequestRouter.Handler
{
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
	private DatabaseContext database;
	private SchemaManager schemas;
	private String schemaDirectory;

	private Session(Logger logger, String userName)
	{
		this.logger = logger;
		this.userName = userName;
	}

	/**
	 * Checks the names the driver gives the communicator: the driver name must be non-empty,
	 * and the dummy must be given (it may be empty).
	 */
	static void validate(String dummy, String driverName)
	{
		if (dummy == null || driverName == null || driverName.length() == 0) {
			throw new IllegalArgumentException("Invalid driver name or key"); //$NON-NLS-1$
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
		SforceDriver driver = new SforceDriver();
		AbstractAdapter adapter = driver.createAdapter(session, request.properties,
				new MetadataContext(SCHEMA_NAME));
		adapter.errors = errors;
		adapter.connect();
		session.adapter = adapter;
		session.openSchemaMap(property(request.properties, "SchemaMap")); //$NON-NLS-1$
		session.id = RequestRouter.nextId();
		RequestRouter.register(session.id, session);

		DriverRequest reply = new DriverRequest(DriverRequest.CONNECT, session.id, 0);
		reply.description = adapter.getConnectionEndpoint() + " API " //$NON-NLS-1$
				+ adapter.getApiVersionName();
		return reply;
	}

	/**
	 * Reads the schema map: the native schema document and the map document in the SchemaMap
	 * directory, each written first when it is not there yet (kept in memory only without a
	 * directory), and opens the local database on the map's schema.
	 */
	private void openSchemaMap(String directory) throws AdapterException
	{
		schemaDirectory = directory;
		boolean noSave = directory == null || directory.length() == 0;
		if (!noSave) {
			new File(directory).mkdirs();
		}
		NativeSchema schema = new SforceSchema();
		schema.loadObjects(adapter, new File(directory, SCHEMA_NAME + ".native.xml").getPath(), //$NON-NLS-1$
				null, noSave, new HashMap<String, Integer>());
		File mapFile = new File(directory, SCHEMA_NAME + ".map.xml"); //$NON-NLS-1$
		try {
			InputStream input;
			if (noSave || !mapFile.exists()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				adapter.writeNativeSchema(schema, options, buffer);
				if (!noSave) {
					Files.write(mapFile.toPath(), buffer.toByteArray());
				}
				input = new ByteArrayInputStream(buffer.toByteArray());
			} else {
				input = new FileInputStream(mapFile);
			}
			try {
				adapter.getMetadata().readMap(schema, mapFile.getPath(), input);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			throw ErrorFactory.createException(e);
		}
		DatabaseContext previous = database;
		database = new DatabaseContext();
		database.schemaInfos.add(adapter.getMetadata());
		schemas = new SchemaManager(database);
		replayScript(directory, previous);
		CacheStatement.open(this, directory);
	}

	/**
	 * Runs the statements of the local database's script again, those of the previous local
	 * database when there is one (a statement that fails now is dropped with a warning), then
	 * keeps the script in the directory.
	 */
	private void replayScript(String directory, DatabaseContext previous) throws AdapterException
	{
		ArrayList<String> statements = previous == null ? DatabaseContext.readScript(directory)
				: new ArrayList<String>(previous.statements.values());
		for (int i = 0; i < statements.size(); i++) {
			DriverRequest request = new DriverRequest(DriverRequest.EXECUTE, id, 0);
			request.sql = statements.get(i);
			try {
				execute(request);
			} catch (AdapterException e) {
				addWarning(e);
			}
		}
		database.saveScript(directory);
	}

	/**
	 * Describes the org again and rebuilds the map and the local database (after CREATE, ALTER
	 * or DROP TABLE), so that a changed table can be used at once.
	 */
	private void refreshSchemaMap() throws AdapterException
	{
		if (schemaDirectory != null) {
			new File(schemaDirectory, SCHEMA_NAME + ".native.xml").delete(); //$NON-NLS-1$
			new File(schemaDirectory, SCHEMA_NAME + ".map.xml").delete(); //$NON-NLS-1$
		}
		openSchemaMap(schemaDirectory);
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
			CacheStatement.save(this, schemaDirectory);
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
		case DriverRequest.SCHEMAS: {
			DriverRequest reply = new DriverRequest(DriverRequest.RESULT, id, 0);
			reply.addColumn("TABLE_SCHEM", Types.VARCHAR); //$NON-NLS-1$
			ObjectList visible = schemas.listVisibleSchemas(this, request.includePublic);
			for (int i = 0; i < visible.size(); i++) {
				reply.addRow(new Object[] { ((Schema) visible.get(i)).getName() });
			}
			return reply;
		}
		default: {
			// The warnings gathered since the last reply go with this one.
			DriverRequest reply = execute(request);
			for (int i = 0; i < warnings.size(); i++) {
				reply.addWarning(warnings.get(i).getMessage());
			}
			warnings.clear();
			return reply;
		}
		}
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
			return Select.execute(this, request, reply);
		} else if (first.equals("INSERT") || first.equals("UPDATE") //$NON-NLS-1$ //$NON-NLS-2$
				|| first.equals("DELETE") || first.equals("UPSERT")) { //$NON-NLS-1$ //$NON-NLS-2$
			return DmlStatement.execute(this, request, reply);
		} else if (first.equals("CALL")) { //$NON-NLS-1$
			return call(reply, tokenizer, second, request.parameters);
		} else if (second.equals("VIEW") && (first.equals("CREATE") || first.equals("DROP"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return PreparedQuery.execute(this, request, reply);
		} else if (second.equals("TABLE") && !first.equals("SET")) { //$NON-NLS-1$ //$NON-NLS-2$
			DdlStatement.execute(adapter, request.sql);
			refreshSchemaMap();
			reply.updateCount = 0;
			return reply;
		} else if (second.equals("CACHE") || first.equals("SET")) { //$NON-NLS-1$ //$NON-NLS-2$
			CacheStatement.execute(this, request.sql);
			CacheStatement.save(this, schemaDirectory);
			reply.updateCount = 0;
			return reply;
		}
		throw ErrorCodes.error(11, first);
	}

	/**
	 * Runs CALL name[(arg, ...)]: finds the procedure (a report or a test procedure) among the
	 * adapter's, binds the arguments ('text', numbers, TRUE, FALSE, NULL or ? markers) to its
	 * parameters by position and type, and replies with the rows of the table it returns. A
	 * report whose parameters are not known yet is described first when arguments are given.
	 */
	private DriverRequest call(DriverRequest reply, Tokenizer tokenizer, String name, Object[] markers)
			throws AdapterException
	{
		Procedure procedure = null;
		Procedure[] procedures = adapter.getProcedures();
		for (int i = 0; i < procedures.length && procedure == null; i++) {
			if (procedures[i].getName().equalsIgnoreCase(name)) {
				procedure = procedures[i];
			}
		}
		ErrorCodes.check(procedure != null, 340, name);
		ArrayList<Object> arguments = new ArrayList<Object>();
		int marker = 0;
		String token = tokenizer.getString();
		if (token.equals("(")) { //$NON-NLS-1$
			token = tokenizer.getString();
			while (!token.equals(")") || tokenizer.isQuotedToken()) { //$NON-NLS-1$
				if (tokenizer.isQuotedToken()) {
					arguments.add(token);
				} else if (token.equals("?")) { //$NON-NLS-1$
					ErrorCodes.check(markers != null && marker < markers.length, 11, token);
					arguments.add(markers[marker++]);
				} else if (token.equalsIgnoreCase("NULL") || token.equalsIgnoreCase("TRUE") //$NON-NLS-1$ //$NON-NLS-2$
						|| token.equalsIgnoreCase("FALSE")) { //$NON-NLS-1$
					arguments.add(token.equalsIgnoreCase("NULL") ? null : Boolean.valueOf(token)); //$NON-NLS-1$
				} else {
					String sign = token.equals("-") ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$
					if (token.equals("-") || token.equals("+")) { //$NON-NLS-1$ //$NON-NLS-2$
						token = tokenizer.getString();
					}
					try {
						arguments.add(new java.math.BigDecimal(sign + token));
					} catch (NumberFormatException e) {
						throw ErrorCodes.error(11, token);
					}
				}
				token = tokenizer.getString();
				if (token.equals(",")) { //$NON-NLS-1$
					token = tokenizer.getString();
				} else {
					ErrorCodes.check(token.equals(")"), 11, token); //$NON-NLS-1$
				}
			}
			token = tokenizer.getString();
		}
		ErrorCodes.check(token.length() == 0, 11, token);

		ProcedureParameter[] parameters = procedure.getParameters();
		if (parameters == null && arguments.size() > 0) {
			adapter.describeProcedure(procedure);
			parameters = procedure.getParameters();
		}
		if (parameters == null) {
			parameters = new ProcedureParameter[0];
		}
		ErrorCodes.check(arguments.size() <= parameters.length, 341, name, Integer.valueOf(parameters.length));
		Object[] values = new Object[parameters.length];
		for (int i = 0; i < arguments.size(); i++) {
			values[i] = bind(arguments.get(i), parameters[i].getType());
		}

		ResultSetHandle result = adapter.callProcedure(procedure, parameters, values);
		int columns = result.getColumnCount();
		for (int i = 0; i < columns; i++) {
			reply.addColumn(result.getColumnName(i), result.getColumnType(i));
		}
		while (result.nextRow()) {
			Object[] row = new Object[columns];
			for (int i = 0; i < columns; i++) {
				row[i] = result.getValue(i);
			}
			reply.addRow(row);
		}
		return reply;
	}

	/**
	 * An argument of CALL converted to the java.sql.Types type of its parameter.
	 */
	private static Object bind(Object value, int sqlType) throws AdapterException
	{
		try {
			if (value == null) {
				return null;
			} else if (sqlType == Types.INTEGER) {
				return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
						: Integer.valueOf(value.toString().trim());
			} else if (sqlType == Types.BOOLEAN) {
				if (value instanceof Number) {
					return Boolean.valueOf(((Number) value).intValue() != 0);
				}
				String text = value.toString().trim();
				ErrorCodes.check(text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE"), 1200, value); //$NON-NLS-1$ //$NON-NLS-2$
				return Boolean.valueOf(text);
			} else if (sqlType == Types.TIMESTAMP) {
				return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
						: Timestamp.valueOf(value.toString().trim());
			}
			return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString()
					: value.toString();
		} catch (IllegalArgumentException e) {
			throw ErrorCodes.error(1200, value);
		}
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
	 * The local database of the connection, opened on its schema map.
	 */
	final DatabaseContext getDatabase()
	{
		return database;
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
		locks.countCall();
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

		/** The call limit of the refresh that holds the lock (0: none), and its calls so far */
		private int limit;
		private int calls;

		/**
		 * Takes the lock and returns the memento that releases it.
		 *
		 * @param limit the call limit of the refresh
		 * @param count the number of holds taken
		 */
		final Object acquire(int limit, int count)
		{
			lock.lock();
			int[] memento = { this.limit, calls };
			this.limit = limit;
			calls = 0;
			return memento;
		}

		final void release(Object memento)
		{
			limit = ((int[]) memento)[0];
			calls = ((int[]) memento)[1];
			lock.unlock();
		}

		/**
		 * Counts a server call: error 88 once a refresh goes over its call limit.
		 */
		final void countCall() throws AdapterException
		{
			if (limit > 0 && ++calls > limit) {
				throw ErrorCodes.error(88, Integer.valueOf(limit));
			}
		}
	}
}
