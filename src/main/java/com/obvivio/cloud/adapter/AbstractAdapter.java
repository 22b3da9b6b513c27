package com.obvivio.cloud.adapter;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.adapter.metadata.MetadataObject;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.NativeSchema;
import com.obvivio.cloud.adapter.metadata.Procedure;
import com.obvivio.cloud.adapter.metadata.ProcedureParameter;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.adapter.query.QueryCondition;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.CacheDefinition;
import javax.xml.stream.XMLInputFactory;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base of the adapters that connect the SQL layer to a cloud service: queries, DML batches,
 * procedures, the native schema and the cache modes.
 */
public abstract class AbstractAdapter
{
	protected AbstractAdapter(AdapterContext context, MetadataContext metadata)
	{
		m_context = context;
		m_metadata = metadata;
	}
	
	/**
	 * One factory serves every document the adapters read.
	 */
	public static synchronized XMLInputFactory getXMLInputFactory()
	{
		if (s_inputFactory == null)
			s_inputFactory = XMLInputFactory.newInstance();
		
		return s_inputFactory;
	}
	
	public AdapterContext getContext()
	{
		return m_context;
	}
	
	public MetadataContext getMetadata()
	{
		return m_metadata;
	}
	
	/**
	 * The statement being run, which also hears of every server call.
	 */
	public ExecutionContext getExecutionContext()
	{
		return m_context.getExecutionContext();
	}
	
	public void addWarning(AdapterException warning)
	{
		getExecutionContext().addWarning(warning);
	}
	
	/**
	 * Requests are never canceled while they run, so reads always go on to the end.
	 */
	public boolean isCanceled()
	{
		return false;
	}
	
	// Connection
	
	public abstract void connect() throws AdapterException;
	
	public abstract void disconnect();
	
	public abstract String getConnectionEndpoint();
	
	public abstract String getApiVersionName();
	
	public abstract AdapterDriver getDriver();
	
	public abstract AdapterSettings getSettings();
	
	public abstract long getServerTime() throws AdapterException;
	
	public abstract int getLoginCount();
	
	public abstract int getCallCount();
	
	public abstract int getAttemptCount();
	
	public abstract void setAttemptCount(int value);
	
	// Queries
	
	/**
	 * Runs the query. A non-zero time reads only rows modified since then; ignoreFilter leaves the
	 * query's condition out.
	 */
	public abstract ResultCursor executeQuery(QueryDefinition definition, long time, boolean ignoreFilter)
		throws AdapterException;
	
	public abstract boolean canExecute(QueryDefinition definition) throws AdapterException;
	
	/**
	 * The text of the query as the service receives it.
	 */
	public abstract String getQueryText(QueryDefinition definition) throws AdapterException;
	
	/**
	 * Rows of the table deleted, or no longer matching the condition, since the time.
	 */
	public abstract ResultCursor queryRemovedRows(MetadataSet set, QueryCondition condition, long time)
		throws AdapterException;
	
	// DML
	
	/**
	 * Sends the batch and returns the number of rows that succeeded; failed rows are added to the
	 * batch as errors.
	 */
	public abstract int executeBatch(DmlBatch batch) throws AdapterException;
	
	public abstract int getMaxBatchSize(int operationType);
	
	public abstract BulkLoader createBulkLoader(BulkLoader.Request request) throws AdapterException;
	
	/**
	 * Logs the rows base through base + size - 1 of the batch at FINEST.
	 */
	protected void logBatch(DmlBatch batch, int base, int size)
	{
		StringBuilder builder = new StringBuilder();
		
		for (int n = 0; n < size; n++)
		{
			Object[] row = batch.rows[n + base];
			
			builder.setLength(0);
			builder.append("BATCH(").append(batch.operation).append(':').append(n + base).append(')');
			
			for (int c = 0; c < row.length; c++)
				builder.append(c == 0 ? " " : ", ").append(row[c]);
			
			logger.finest(builder.toString());
		}
	}
	
	protected void logRowError(DmlBatch batch, int row, RowError error)
	{
		logger.finer("ROWERROR(" + batch.operation + ':' + row + ") " + error.getSqlState() + ' '
			+ error.getVendorCode() + ' ' + error.getMessage());
	}
	
	// Procedures
	
	public abstract Procedure[] getProcedures() throws AdapterException;
	
	public abstract void describeProcedure(Procedure procedure) throws AdapterException;
	
	public abstract ResultSetHandle callProcedure(Procedure procedure, ProcedureParameter[] parameters,
		Object[] arguments) throws AdapterException;
	
	// Native schema
	
	public abstract void writeNativeSchema(NativeSchema schema, MapOptions options, OutputStream stream)
		throws AdapterException;
	
	public abstract HashMap<String, Integer> describeTableTypes(Table table) throws AdapterException;
	
	public abstract HashMap<String, Integer> describeSelectItemTypes(MetadataSet set, FieldMetadataBase item,
		int cursorId) throws AdapterException;
	
	public abstract HashMap<String, Integer> describeColumnTypes(Column column) throws AdapterException;
	
	public abstract HashMap<String, Integer> describeSetTypes(MetadataSet set, boolean first)
		throws AdapterException;
	
	public abstract HashMap<String, Integer> describeForeignKeyTypes(MetadataSet tables, Column key,
		Relationship foreignKey) throws AdapterException;
	
	// Table definitions (CREATE TABLE, ALTER TABLE ADD, DROP TABLE)
	
	/**
	 * The table a definition statement names as written: a new table for CREATE TABLE, else a
	 * table of the map (error 22 when there is none).
	 */
	public abstract MetadataObject defineTable(String name, boolean create) throws AdapterException;
	
	/**
	 * A field for the statement to read with parseDefinition.
	 */
	public abstract FieldMetadataBase newField();
	
	/**
	 * Creates the table with the fields (create), or adds the fields to it, and waits until the
	 * service has done so.
	 */
	public abstract void defineFields(MetadataObject table, List<FieldMetadataBase> fields, boolean create)
		throws AdapterException;
	
	public abstract void dropTable(MetadataObject table) throws AdapterException;
	
	// Caches
	
	/**
	 * How a cache of the definition's table is refreshed: 4 full, 2 append, 3 incremental, anything
	 * else refresh and capture. By default it is the refresh mode the definition asks for.
	 */
	public int getCacheMode(int originator, CacheDefinition cacheDefinition)
	{
		return cacheDefinition.getEffectiveRefreshMode();
	}
	
	protected final Logger logger = Logger.getLogger("com.obvivio.cloud.adapter");
	
	/**
	 * Creates the errors of table definitions.
	 */
	public ErrorFactory errors = new ErrorFactory();
	
	private final AdapterContext m_context;
	
	private final MetadataContext m_metadata;
	
	private static XMLInputFactory s_inputFactory;
}
