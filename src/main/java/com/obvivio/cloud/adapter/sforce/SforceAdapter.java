/*
 * Turns the adapter framework's queries, DML batches, table definitions and procedure calls into
 * Salesforce calls made through one PartnerClient and the metadata client it supplies. Queries
 * become SOQL text, or key lists handed to cursors. DML batches go out in SOAP calls of at most
 * 200 rows or to a bulk loader, and table definitions become asynchronous metadata requests polled
 * until done. Reports and optional test procedures are exposed as procedures. Server calls except
 * queryMore and addBatch run in retry loops that may log in once more after an 08S01 failure on
 * the first attempt and may repeat HYT00 timeouts up to the configured count, adding a warning
 * when a retry recovers. connect must succeed before any server call, and attemptCount is shared
 * by all calls.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.AdapterContext;
import com.obvivio.cloud.adapter.AdapterDriver;
import com.obvivio.cloud.adapter.AdapterSettings;
import com.obvivio.cloud.adapter.BulkLoader;
import com.obvivio.cloud.adapter.DmlBatch;
import com.obvivio.cloud.adapter.ExecutionContext;
import com.obvivio.cloud.adapter.MapOptions;
import com.obvivio.cloud.adapter.ResultCursor;
import com.obvivio.cloud.adapter.ResultSetHandle;
import com.obvivio.cloud.adapter.RowError;
import com.obvivio.cloud.adapter.FieldMetadataBase;
import com.obvivio.cloud.adapter.Table;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.ColumnOverride;
import com.obvivio.cloud.adapter.metadata.Field;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.MetadataObject;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.NativeSchema;
import com.obvivio.cloud.adapter.metadata.Procedure;
import com.obvivio.cloud.adapter.metadata.ProcedureParameter;
import com.obvivio.cloud.adapter.query.ColumnExpression;
import com.obvivio.cloud.adapter.query.KeyValueCondition;
import com.obvivio.cloud.adapter.query.NotCondition;
import com.obvivio.cloud.adapter.query.QueryCondition;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.adapter.query.QueryGroup;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.CacheDefinition;
import com.sforce.soap._2006._04.metadata.AsyncRequestState;
import com.sforce.soap._2006._04.metadata.AsyncResult;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.DeploymentStatus;
import com.sforce.soap._2006._04.metadata.FieldType;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.SharingModel;
import com.sforce.soap._2006._04.metadata.UpdateMetadata;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DeletedRecord;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SforceAdapter extends AbstractAdapter {
	static String revision = "$Revision: #2 $";

	/**
	 * The driver that built this adapter; connect delegates the login to it, getDriver returns it,
	 * and its fault translator is reused here.
	 */
	private final SforceDriver holder;

	/**
	 * Settings for this adapter instance.
	 * 
	 */
	final SforceSettings settings;

	/**
	 * The live partner client; null until connect succeeds and null again after disconnect.
	 * connect refuses to run while it is set, and executeQuery, describeObjects and getProcedures
	 * throw notConnected while it is null.
	 */
	private PartnerClient client;

	/**
	 * Counts request attempts, including retries and failover logins; it is raised before each
	 * client call and can be read or reset through getAttemptCount and setAttemptCount.
	 */
	private int attemptCount;

	/**
	 * Builds the AdapterExceptions, row errors and warnings this class raises; taken from the
	 * driver in the constructor.
	 */
	final FaultTranslator faultTranslator;

	/**
	 * Built lazily by getDateFormat from the client's locale and then kept.
	 */
	private DateFormat dateFormat;

	/**
	 * Built lazily by getDocumentBuilder; buildSObjects takes a new Document from it for each
	 * slice of rows.
	 */
	private DocumentBuilder documentBuilder;

	/**
	 * The maximum number of records sent in one create/update/upsert/delete
	 * call.
	 * 
	 */
	final static int BATCH_SIZE = 200;

	/**
	 * Upper bound on the length of generated SOQL text, in characters; executeQuery refuses longer
	 * text and canExecute reports false for it. getMaxBatchSize also uses it as the ceiling for
	 * operation types other than 2.
	 */
	final static int MAX_SOQL_LENGTH = 10000;
	
	private static final int SOQL_QUERY = 0; // regular SOQL query
	private static final int KEY_VALUE_QUERY = 1; // parent is object in key value index
	private static final int OBJECT_FILTER_QUERY = 2; // parent is object in object filter

	/**
	 * First delay before polling an asynchronous metadata request; every poll that still finds an
	 * unfinished request doubles it, until it passes settings.timeoutMillis.
	 */
	private static final long INITIAL_WAIT_MILLIS = 4000L;

	// Test procedure names.
	//
	private static final String TEST_METADATA_API = "TESTMETADATAAPI";

	private static final String DROP_TABLE = "DROPTABLE";

	private static final String GET_ROW_COUNT = "GETROWCOUNT";

	private static final String GET_TABLE_NATIVE_DDL = "GETTABLENATIVEDDL";

	private static final String GET_TABLE_ANSI_DDL = "GETTABLEANSIDDL";

	private static final String GET_ALL_TABLE_ANSI_DDL = "GETALLTABLEANSIDDL";

	private static final String DESCRIBE_OBJECT = "DESCRIBEOBJECT";

	private static final String CONVERT_LEAD = "CONVERTLEAD";

	private static final String GET_UPDATED_ROWS = "GETUPDATEDROWS";

	private static final String GET_DELETED = "GETDELETED";

	private static final String SLEEP = "SLEEP";

	/**
	 * Must equal the number of TestProcedure entries getProcedures appends, because the result
	 * array is sized with it; there are eleven.
	 */
	private static final int TEST_PROC_COUNT = 11;

	SforceAdapter(final SforceDriver holder,
			final AdapterContext context, final SforceSettings settings,
			final MetadataContext metadataContext) {
		// No connection is made here; connect must be called before any method that reaches the
		// client.
		super(context, metadataContext);
		this.holder = holder;
		this.settings = settings;
		this.faultTranslator = holder.faultTranslator;
	}

	@Override
	public void connect() throws AdapterException {
		// A second connect without a disconnect in between is rejected rather than replacing the
		// live client.
		if (this.client != null) {
			throw this.faultTranslator.alreadyConnected();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("CONNECT: " + this.settings.getConnectDescription());
		}
		// The login itself counts as one attempt.
		this.attemptCount++;
		this.client = holder.connect(logger, this.settings, getExecutionContext());
	}

	@Override
	public void disconnect() {
		// Only the reference is dropped; no request is sent. Methods that test for a connection
		// throw notConnected afterwards.
		this.client = null;
	}

	/**
	 * Determines the query strategy based on the QueryDefinition and execution
	 * time options.
	 * 
	 * @param definition
	 *            Query definition.
	 * @return SOQL_QUERY, KEY_VALUE_QUERY or OBJECT_FILTER_QUERY.
	 */
	private final int queryStrategy(final QueryDefinition definition,
			final long time, final boolean ignoreFilter) {
		// A time filter or ignoreFilter always forces a plain SOQL query, because only SOQL_QUERY
		// builds SOQL with the time and filter clauses. The key-value modes also require a single
		// table and a kind 30 condition, and that condition is cast to KeyValueCondition.
		if (time != 0 || ignoreFilter) {
			// SOQL_QUERY because ignoring filter.
			return SOQL_QUERY;
		}

		// Only a single table.

		if (definition.getSubqueryCount() != 0 || definition.getChildCount() != 0) {
			return SOQL_QUERY;
		}

		// Single key value condition.

		final QueryCondition condition = definition.getCondition();
		// With no condition, or a condition whose kind is not 30, there is no key list to resolve,
		// so the query goes out as SOQL.
		if (condition == null) {
			return SOQL_QUERY;
		}
		if (condition.getKind() != 30) {
			return SOQL_QUERY;
		}

		// Key value parent table is an object type in the key value model.

		final ColumnExpression expression = (ColumnExpression) ((KeyValueCondition) condition)
				.getExpression();
		// KEY_VALUE_QUERY needs both an object-reference column and a key-value-model table. Every other
		// kind 30 condition, including one on a non-reference column, goes to the object filter
		// cursor.
		if (expression.getColumn().isObjectReference()
				&& ((ObjectTypeDescriptor) definition.getMetadata().getDescriptor()).isKeyValueModel()) {
			return KEY_VALUE_QUERY;
		}
		return OBJECT_FILTER_QUERY;
	}

	@Override
	public ResultCursor executeQuery(final QueryDefinition definition,
			final long time, final boolean ignoreFilter)
			throws AdapterException {
		// Checked first because every strategy path ends in calls through the client.
		if (this.client == null) {
			throw this.faultTranslator.notConnected();
		}

		// Example: a single-table query, with time 0 and ignoreFilter false, whose only condition
		// is kind 30 on an object-reference column gives KEY_VALUE_QUERY for a key-value-model
		// table and OBJECT_FILTER_QUERY for any other table.
		final int queryStrategy = this.queryStrategy(definition, time, ignoreFilter);
		if (queryStrategy != SOQL_QUERY) {
			// At this point we know the parent is an object. Two cases left
			// to process:
			//
			// 1. parent on key value
			//
			// 2. parent on Object Filter.
			//
			final KeyValueCondition condition =
					(KeyValueCondition) definition.getCondition();
			// The keys are resolved through the column's reference key in both modes. This assumes
			// the column returns a usable reference key even in OBJECT_FILTER_QUERY.
			final Object[] keys = condition.getKeyValues(this,
					((ColumnExpression) condition.getExpression()).getColumn().getReferenceKey()); 

			// In both key modes the keys are only handed to the new cursor; this method itself
			// sends no request on these paths.
			if (queryStrategy == KEY_VALUE_QUERY) {
				final QueryResultCursor cursor = new QueryResultCursor(
						this, definition);
				cursor.setValues(keys);
				return cursor;
			} else {
				final ObjectFilterCursor cursor = new ObjectFilterCursor(this, definition);
				cursor.setKeys(keys);
				return cursor;
			}
		} else {
			// The SOQL path builds text that includes the time filter and honours ignoreFilter,
			// then checks its length before any server call; text of 10001 characters throws
			// queryTooLong instead of being sent.
			final SoqlQuery object = this
					.buildQuery(definition, time, ignoreFilter, false);
			if (object.soql.length() > MAX_SOQL_LENGTH) {
				logger
						.finer("SOQL TOO LONG. LENGTH: "
								+ object.soql.length() + " SOQL: "
								+ object.soql);
				throw this.faultTranslator
						.queryTooLong(MAX_SOQL_LENGTH);
			}
			// Qualified results are asked for when deleted rows are included or the query mode is
			// 1; queryRecords then uses the qualified query call.
			boolean addColumnQualifiers = definition.includeDeleted
					|| this.getOptions().getQueryMode() == 1;
			final QueryResult qr = this.queryRecords(
					object.soql, addColumnQualifiers);
			// The cursor gets the built SoqlQuery, which carries the positions of IsDeleted and
			// LastModifiedDate in the select list, together with the first result batch.
			final SoqlCursor cursor = new SoqlCursor(this, definition, object);
			cursor.setQueryResult(qr);
			return cursor;
		}
	}

	@Override
	public boolean canExecute(final QueryDefinition definition)
			throws AdapterException {
		// Uses the SOQL built with no time filter and with the condition kept; the key-value
		// strategies are not considered here.
		if (this.buildQuery(definition, 0, false, false).soql.length() > MAX_SOQL_LENGTH) {
			return false;
		}
		return true;
	}

	@Override
	public String getQueryText(final QueryDefinition definition)
			throws AdapterException {
		// Returns the text buildQuery produces with no time filter and with the condition
		// included, without sending it.
		return this.buildQuery(definition, 0, false, false).soql;
	}

	@Override
	public String getConnectionEndpoint() {
		// Needs a connected client; the field is read directly.
		return this.client.getEndpoint();
	}

	@Override
	public String getApiVersionName() {
		return SforceDriver.API_VERSION;
	}

	@Override
	public int executeBatch(final DmlBatch batch) throws AdapterException {
		// Use bulk load for large batches if it is enabled.
		//
		final int threshold = this.settings.getBulkThreshold();
		// Bulk load is used only when enabled, with more rows than the threshold, fewer than 5000
		// columns and no column of type LONGVARBINARY. Otherwise rows go through the SOAP calls below.
		final boolean useBulkLoad = this.settings.isEnableBulkLoad();
		final int rowCount = batch.rows.length;
		// Example: with bulk load enabled and a threshold of 1000, a 1500-row batch with no
		// LONGVARBINARY column goes to executeBulkLoad and returns its count, while a batch of
		// exactly 1000 rows stays on the SOAP path.
		if (useBulkLoad && rowCount > threshold) {
			boolean doBulkLoad = true;

			// Bulk load is only used with less than 5000 columns.

			final Column[] columns = batch.columns;
			if (columns.length < 5000) {
				for (int n = 0; n < columns.length; n++) {
					final Column column = columns[n];
					if (column.getTypeDescriptor().getSqlType() == Types.LONGVARBINARY) {
						// Binary columns go through normal batch processing.
						//
						doBulkLoad = false;
						break;
					}
				}
				if (doBulkLoad) {
					return this.executeBulkLoad(batch);
				}
			}
		}

		// Work units are reported only on the SOAP path, one per call of up to BATCH_SIZE rows.
		this.reportBatchCount(rowCount);
		int base = 0;
		int count = rowCount;
		int successCount = 0;
		// Rows go out in slices of at most BATCH_SIZE: 450 rows become calls of 200, 200 and 50
		// rows at bases 0, 200 and 400. A zero-row batch still makes one pass with size 0; saves
		// and deletes then return an empty list without a server call.
		do {
			final int thisBatchSize = Math.min(count, BATCH_SIZE);
			if (this.logger.isLoggable(Level.FINEST)) {
				this.logBatch(batch, base, thisBatchSize);
			}
			// Operation 2 deletes, 4 upserts, and 1 and 3 both save; executeSaves treats 3 as an
			// update and 1 as a create. Any other value reaches ErrorCodes.check with false.
			switch (batch.operation) {
			case 2:
				successCount += this.executeDeletes(batch, base,
						thisBatchSize);
				break;
			case 4:
				successCount += this.executeUpserts(batch, base,
						thisBatchSize);
				break;
			case 1:
			case 3:
				successCount += this.executeSaves(batch, base,
						thisBatchSize);
				break;
			default:
					ErrorCodes.check(
							false,
							"no expecting operation type");
				break;
			}
			base += thisBatchSize;
			count -= thisBatchSize;
		} while (count > 0);
		// The total counts successful rows across all slices; failed rows are recorded on the
		// batch through addError rather than thrown.
		return successCount;
	}

	@Override
	public ResultCursor queryRemovedRows(final MetadataSet set,
			final QueryCondition condition, final long time)
			throws AdapterException {
		// Builds SOQL for rows changed after time that are deleted or no longer satisfy the
		// condition, and returns them as ID plus LastModifiedDate.
		final StringBuilder builder = new StringBuilder();
		final ObjectTypeDescriptor type = (ObjectTypeDescriptor) set
				.getDescriptor();
		builder.append("SELECT ID, LastModifiedDate FROM ");
		builder.append(type.getName());
		builder.append(" WHERE ");
		if (condition != null) {
			final SoqlConditionBuilder buf = new SoqlConditionBuilder(
					this);
			// Rows that are deleted or no longer match the condition.
			QueryCondition qc;
			// A kind 20 condition is a NotCondition and is unwrapped, so negating NOT x gives x
			// rather than NOT NOT x; any other condition is wrapped in a new NotCondition.
			if (condition.getKind() == 20) {
				qc = ((NotCondition) condition).getOperand();
			} else {
				qc = new NotCondition(condition);
			}
			// With a condition c the text reads WHERE (IsDeleted = true OR (SOQL for NOT c)) AND
			// LastModifiedDate > time; without one it reads WHERE IsDeleted = true AND
			// LastModifiedDate > time.
			builder.append("(IsDeleted = true OR (");
			builder.append(buf.build(qc));
			builder.append(")) AND LastModifiedDate > ");
		} else {
			builder.append("IsDeleted = true AND LastModifiedDate > ");
		}
		// The comparison is strictly greater, unlike the >= used by buildQuery's time filter.
		builder.append(TimestampValueHandler.formatTimestamp(time));

		String soql = builder.toString();
		// The two types line up with the SELECT list: the descriptor's first field type for ID and
		// the LastModifiedDate field type for the second column.
		final SforceXmlType[] columns = new SforceXmlType[2];
		columns[0] = (SforceXmlType) type.getFieldTypeAt(0);
		columns[1] = (SforceXmlType) type
				.getFieldTypeByName("LastModifiedDate");
		// Sent with qualified results and without the SOQL length check that executeQuery applies.
		final QueryResult qr = this.queryRecords(soql, true);
		final SoqlCursor cursor = new SoqlCursor(this, type, columns);
		cursor.setQueryResult(qr);
		return cursor;
	}

	@Override
	public long getServerTime() throws AdapterException {
		// Converts the server timestamp to epoch milliseconds; the call goes through the retrying
		// getServerTimestamp.
		return this.getServerTimestamp().getTimestamp()
				.toGregorianCalendar().getTimeInMillis();
	}

	final Logger getLogger() {
		return logger;
	}

	private final void appendGroup(final QueryGroup group,
			final StringBuilder builder, final String parentName) {
		// Each group adds its columns as dotted relationship paths. Example: a group for
		// relationship Account with column Name adds ", Account.Name", and its child group Owner
		// with column Email adds ", Account.Owner.Email"; with table qualifiers the caller passes
		// the table name, giving ", Contact.Account.Name".
		final RelationshipDescriptor td = (RelationshipDescriptor) group.getRelationship().getParentRelationship();
		final String absoluteName;
		if (parentName.length() > 0) {
			absoluteName = parentName + '.' + td.getRelationshipName();
		} else {
			absoluteName = td.getRelationshipName();
		}
		for (int n = 0; n < group.getColumnCount(); n++) {
			final Field field = group.getColumn(n).getTypeDescriptor();
			builder.append(", ");
			builder.append(absoluteName);
			builder.append('.');
			builder.append(field.getName());
		}
		// The child gets the absolute path, so each level of nesting adds one segment.
		for (int n = 0; n < group.getChildCount(); n++) {
			this.appendGroup(group.getChild(n), builder, absoluteName);
		}
	}

	/**
	 * Fetches the key values if the definition is appropriate.
	 * 
	 * @param definition
	 *            Query definition.
	 * @return key values or null. ith array element corresponds to the ith key
	 *         value component.
	 */
	private final Object[] fetchDirectValues(
			final QueryDefinition definition) throws AdapterException {
		// Applies the single-table, key-value-model, kind 30 and object-reference tests of
		// queryStrategy's KEY_VALUE_QUERY branch without its time and ignoreFilter checks,
		// returning null at the first test that fails and otherwise resolving the keys.
		if (definition.getSubqueryCount() != 0 || definition.getChildCount() != 0) {
			// Looking for a single table only.
			//
			return null;
		}
		final ObjectTypeDescriptor td = (ObjectTypeDescriptor) definition
				.getMetadata().getDescriptor();
		if (!td.isKeyValueModel()) {
			// Looking for a object key value model only
			//
			return null;
		}

		// Single key value condition.

		final QueryCondition condition = definition.getCondition();
		if (condition == null) {
			return null;
		}
		if (condition.getKind() != 30) {
			return null;
		}

		final KeyValueCondition object = (KeyValueCondition) condition;
		final Column column = ((ColumnExpression) object.getExpression())
				.getColumn();
		if (column.isObjectReference()) {
			return object.getKeyValues(this, column.getReferenceKey());
		} else {
			return null;
		}
	}

	final private SoqlQuery buildQuery(
			final QueryDefinition definition, long lastTime,
			final boolean ignoreFilter, final boolean addTableQualifiers)
			throws AdapterException {

		final boolean addColumnQualifiers = definition.includeDeleted
				|| this.getOptions().getQueryMode() == 1;
		
		// The result records where IsDeleted and LastModifiedDate sit in the select list, so a
		// cursor can read them by position.
		final SoqlQuery result = new SoqlQuery();

		final ObjectTypeDescriptor type = (ObjectTypeDescriptor) definition
				.getMetadata().getDescriptor();
		final StringBuilder builder = new StringBuilder();
		SoqlConditionBuilder buf = new SoqlConditionBuilder(this);

		builder.append("SELECT ");

		boolean first = true;
		int index;

		// Selected columns come first, in definition order; afterwards index equals the column
		// count and is used for any appended field.
		for (index = 0; index < definition.getColumnCount(); index++) {
			if (!first) {
				builder.append(", ");
			}
			final Field field = definition.getColumn(index).getTypeDescriptor();
			if (addTableQualifiers) {
				builder.append(type.getName());
				builder.append('.');
			}
			final String name = field.getName();
			builder.append(name);
			first = false;
			if (name.equals("IsDeleted")) {
				result.isDeletedIndex = index;
			} else {
				if (name.equals("LastModifiedDate")) {
					result.lastModifiedIndex = index;
				}
			}
		}

		// Example: columns Id and Name with both include flags set give SELECT Id, Name,
		// IsDeleted, LastModifiedDate, with isDeletedIndex 2 and lastModifiedIndex 3. A field
		// already among the columns is not appended again and keeps its own position.
		if (definition.includeDeleted && result.isDeletedIndex == -1) {
			builder.append(", IsDeleted");
			result.isDeletedIndex = index++;
		}

		if (definition.includeLastModified && result.lastModifiedIndex == -1) {
			builder.append(", LastModifiedDate");
			result.lastModifiedIndex = index;
		}

		// Parent relationship columns follow the plain and appended columns, so the recorded
		// IsDeleted and LastModifiedDate positions stay valid.
		for (int n = 0; n < definition.getChildCount(); n++) {
			final QueryGroup group = definition.getChild(n);
			this.appendGroup(group, builder,
					(addTableQualifiers) ? type.getName() : "");
		}

		// Subqueries.

		for (int n = 0; n < definition.getSubqueryCount(); n++) {
			final QueryDefinition subquery = definition.getSubquery(n);

			builder.append(", ");
			// Each subquery becomes a nested SELECT in parentheses; it always gets time 0 and
			// keeps its own condition, but inherits the table qualifier flag.
			final SoqlQuery inner = this.buildQuery(subquery, 0, false,
					addTableQualifiers);
			builder.append('(');
			builder.append(inner.soql);
			builder.append(')');
		}

		// Where (with time stamp and user where condition)

		builder.append(" FROM ");
		// A link redirects FROM to its child relationship. Select items still come from the
		// definition's own fields.
		if (definition.hasLink()) {
			builder.append(definition.getLink().getChildRelationship().getName());
		} else {
			builder.append(type.getName());
		}
		final QueryCondition condition = definition.getCondition();

		boolean needWhere = false;
		// lastTime 0 means no time filter. With a time and a condition the text reads WHERE
		// LastModifiedDate >= time AND (condition); with the condition alone it reads WHERE
		// condition.
		if (lastTime != 0) {
			builder.append(" WHERE LastModifiedDate >= ");
			builder.append(TimestampValueHandler.formatTimestamp(lastTime));
			needWhere = true;
		}

		if (!ignoreFilter && condition != null) {
			if (needWhere) {
				builder.append(" AND (");
			} else {
				builder.append(" WHERE ");
			}
			buf.reset();
			builder.append(buf.build(condition));
			if (needWhere) {
				builder.append(')');
			}
			needWhere = true;
		}

		// Order by

		if (definition.getOrderBy() != null) {
			// Only one ORDER BY item is written, always followed by an explicit ASC or DESC.
			builder.append(" ORDER BY ");
			builder.append(definition.getOrderBy().getItem().getTypeDescriptor().getName());

			if (definition.getOrderBy().isDescending()) {
				builder.append(" DESC");
			} else {
				builder.append(" ASC");
			}
		}

		result.soql = builder.toString();
		return result;
	}

	final List<DescribeSObjectResult> describeObjects(
			final HashSet<String> neverIncludeObjects) throws AdapterException {
		// The algorithm used here is to discover the available objects and then
		// make iterative describe object calls with small numbers of objects per
		// call.
		//

		if (this.client == null) {
			throw this.faultTranslator.notConnected();
		}

		// Collects the names of objects the global describe returns, skipping those already in
		// neverIncludeObjects.
		final ArrayList<String> presentObjects = new ArrayList<String>();
		final List<DescribeGlobalSObjectResult> accessibleObjects = describeGlobal()
				.getSobjects();
		for (int n = 0; n < accessibleObjects.size(); n++) {
			final DescribeGlobalSObjectResult result = accessibleObjects.get(n);
			final String objectName = result.getName();
			if (neverIncludeObjects.contains(objectName)) {
				logger.finer("Object in always eliminate list: " + objectName);
			} else {
				// Unqueryable objects are added to the caller's set, so the set grows and later
				// calls skip them at the first check.
				if (!result.isQueryable()) {
					// Unqueryable objects are remembered as eliminated.
					//
					neverIncludeObjects.add(objectName);
					logger
							.finer("Eliminated unqueryable object: "
									+ objectName);
					continue;
				}
				presentObjects.add(objectName);
			}
		}

		// Describes are sent in blocks of getMaxDescribeObjects names: 250 objects with a limit of
		// 100 go as 100, 100 and 50. With no objects the loop still runs once with a block of 0,
		// which describeSObjects answers with an empty list and no server call.
		int base = 0;
		int remaining = presentObjects.size();
		final ArrayList<DescribeSObjectResult> descriptions = new ArrayList<DescribeSObjectResult>(
				presentObjects.size());
		do {
			final int thisBlockSize = Math.min(remaining, this.settings
					.getMaxDescribeObjects());
			describeChunk(presentObjects, base, thisBlockSize, descriptions,
					neverIncludeObjects);
			base += thisBlockSize;
			remaining -= thisBlockSize;
		} while (remaining > 0);

		return descriptions;
	}

	private final void describeChunk(List<String> presentObjects,
			final int base, final int length,
			final ArrayList<DescribeSObjectResult> descriptions,
			final HashSet<String> alwaysEliminate) throws AdapterException {
		List<String> strings = null;
		// The whole list is passed only when it fits in one block; otherwise a subList view from
		// base to base plus length is used.
		if ((base != 0) || (presentObjects.size() > this.settings
				.getMaxDescribeObjects())) {
			strings = presentObjects.subList(base, base + length);
		} else {
			strings = presentObjects;
		}
		// Descriptions are appended in the order the server returns them.
		final List<DescribeSObjectResult> results = describeSObjects(strings);
		for (int n = 0; n < results.size(); n++) {
			descriptions.add(results.get(n));
		}
	}

	private final List<SObject> buildSObjects(final DmlBatch batch, final int index,
			final int size) throws AdapterException {
		final ArrayList<SObject> sobjects = new ArrayList<SObject>(size);
		// One Document serves as the factory for every element of this slice; the elements go into
		// the SObject lists and are not appended to the document.
		Document document = this.getDocumentBuilder().newDocument();
		final int ncolumns = batch.columns.length;
		for (int n = 0; n < size; n++) {
			// index is the slice base, so row n of the slice is batch.rows[index + n].
			final Object[] rowBuffer = batch.rows[n + index];

			// Create a SObject.

			final SObject object = new SObject();
			object.setType(batch.table.getDescriptor().getName());
			final List any = object.getAny();

			// Fill in the field values for the SObject.

			final List nulls = object.getFieldsToNull();

			for (int c = 0; c < ncolumns; c++) {
				if (c == batch.idIndex) {
					// Skip the id column; it is set below.
				} else {
					final Column column = batch.columns[c];
					final SforceXmlType type = (SforceXmlType) column
							.getTypeDescriptor();
					final Object value = rowBuffer[c];

					// A null is listed in fieldsToNull by field name instead of being left out, so
					// the field is cleared rather than left unchanged.
					if (value == null) {
						// Null values are sent as fields to null.
						//
						nulls.add(type.getName());
					} else {
						ColumnOverride overrideColumn;
						if (batch.overrides == null) {
							overrideColumn = null;
						} else {
							overrideColumn = batch.overrides
									.getOverride(column);
						}
						// Without an override the value is converted by the column's own type.
						if (overrideColumn == null) {
							any.add(type.toElement(this, value,
									document));
						} else {
							// With an override the value sets the reference through the related
							// object: an element named after the relationship holds a type child
							// with the referenced object's name and the value converted by the
							// target column's type.
							final RelationshipDescriptor objectType = (RelationshipDescriptor) overrideColumn
									.getRelationship().getParentRelationship();
							final Element element = document.createElement(objectType.getRelationshipName());
							final Element typeElement = document.createElementNS("urn:sobject.partner.soap.sforce.com", "type");
							typeElement.appendChild(document.createTextNode(objectType.getReferencedType().getName()));
							element.appendChild(typeElement);
							final SforceXmlType overrideType = (SforceXmlType) overrideColumn
									.getTargetColumn().getTypeDescriptor();
							element.appendChild(overrideType.toElement(this, value, document));
							any.add(element);
						}
					}
				}

			} // for columns

			// Only operation 3 sets the record Id from the id column; the id column is never sent
			// as a field.
			if (batch.operation == 3) {
				object.setId((String) rowBuffer[batch.idIndex]);
			}
			sobjects.add(object);
		}
		return sobjects;
	}

	private final int executeUpserts(final DmlBatch batch,
			final int base, final int length) throws AdapterException {
		final List<SObject> sobjects = this.buildSObjects(batch, base, length);
		// The external id column's field name is passed as the key the server matches existing
		// records on.
		final List<UpsertResult> results = this.upsertRecords(batch
				.externalIdColumn.getTypeDescriptor().getName(), sobjects);
		int successCount = 0;
		final int index = batch.idIndex;
		for (int n = 0; n < results.size(); n++) {
			final UpsertResult current = results.get(n);
			if (current.isSuccess()) {
				successCount++;
				// When the batch has an id column (idIndex not -1), the Id returned for each
				// successful row is written back into that row.
				if (index != -1) {
					batch.rows[n + base][index] = current
							.getId();
				}
			} else {
				// Only the first error of a failed row becomes a RowError, indexed by its position
				// in the whole batch (n plus base); at CONFIG level every error of the row is
				// logged.
				final List<com.sforce.soap.partner.Error> errors = current
						.getErrors();
				final com.sforce.soap.partner.Error firstError = errors.get(0);
				if (firstError != null) {
					final RowError error = this.faultTranslator
							.translateError(batch.getStatementIndex(), n + base, firstError);
					batch.addError(error);
					if (logger.isLoggable(Level.CONFIG)) {
						if (logger.isLoggable(Level.FINER)) {
							this.logRowError(batch, n, error);
						}
						logErrors(current.getErrors());
					}
				}
			}
		}
		return successCount;
	}

	private final int executeSaves(final DmlBatch batch,
			final int base, final int length) throws AdapterException {
		final List<SObject> sobjects = this.buildSObjects(batch, base, length);
		boolean update = batch.operation == 3;
		int successCount = 0;
		final List<SaveResult> serverResults = this.saveRecords(sobjects,
				update);
		int index = batch.idIndex;
		// For updates the row already holds its Id, so write-back is turned off by forcing index
		// to -1; creates write the new Id back.
		if (update) {
			index = -1;
		}

		for (int n = 0; n < serverResults.size(); n++) {
			final SaveResult currentResult = serverResults.get(n);
			if (currentResult.isSuccess()) {
				successCount++;
				if (index != -1) {
					batch.rows[n + base][index] = currentResult
							.getId();
				}
			} else {
				final List<com.sforce.soap.partner.Error> errors = currentResult
						.getErrors();
				final com.sforce.soap.partner.Error firstError = errors.get(0);
				if (firstError != null) {
					final RowError error = this.faultTranslator
							.translateError(batch.getStatementIndex(), n + base, firstError);
					batch.addError(error);
					if (logger.isLoggable(Level.CONFIG)) {
						if (logger.isLoggable(Level.FINER)) {
							this.logRowError(batch, n, error);
						}
						logErrors(currentResult.getErrors());
					}
				}
			}
		}
		return successCount;
	}

	private final int executeDeletes(final DmlBatch batch,
			final int index, final int size) throws AdapterException {
		final ArrayList<String> ids = new ArrayList<String>(size);
		for (int n = 0; n < size; n++) {
			// Ids are read from column 0 of each row in the slice.
			ids.add((String) batch.rows[n + index][0]);
		}
		final List<DeleteResult> serverResults = this.deleteRecords(ids);
		int successCount = 0;
		for (int n = 0; n < serverResults.size(); n++) {
			final DeleteResult currentResult = serverResults.get(n);
			if (currentResult.isSuccess()) {
				successCount++;
			} else {
				final List<com.sforce.soap.partner.Error> errors = currentResult
						.getErrors();
				final com.sforce.soap.partner.Error firstError = errors.get(0);
				if (firstError != null) {
					final StatusCode statusCode = firstError
							.getStatusCode();
					// A record that is already deleted counts as a success, so repeating a delete
					// adds no error.
					if (statusCode
							.equals(StatusCode.ENTITY_IS_DELETED)) {
						successCount++;
					} else {

						final RowError error = this.faultTranslator.translateError(
								batch.getStatementIndex(), n + index, firstError);
						batch.addError(error);
						if (logger.isLoggable(Level.CONFIG)) {
							if (logger.isLoggable(Level.FINER)) {
								this.logRowError(batch, n, error);
							}
							logErrors(currentResult
									.getErrors());
						}
					}
				}
			}
		}
		return successCount;
	}

	/**
	 * Reports the number of sub-batches needed for a batch.
	 * 
	 * @param batchSize
	 *            Size of the batch.
	 */
	private final void reportBatchCount(final int batchSize)
			throws AdapterException {
		// Ceiling division: 450 rows give 450 / 200 = 2 plus 1 for the remainder of 50, so 3 work
		// units, matching the slices executeBatch sends.
		int size = batchSize / BATCH_SIZE;
		if (batchSize % BATCH_SIZE > 0) {
			size++;
		}
		getExecutionContext().addWorkUnits(size);
	}

	final void reportWork(final int batchSize) throws AdapterException {
		// Counts one unit plus one per chunk, then multiplies by four with the shift. Example: 25
		// rows with chunk size 10 give 1 + 2 + 1 = 4 batches, reported as 16 units; 0 rows give 1
		// batch and 4 units.
		int batches = 1;
		if (batchSize > 0) {
			final int chunkSize = this.getChunkSize();
			batches += batchSize / chunkSize;
			if (batchSize % chunkSize > 0) {
				batches++;
			}
		}
		getExecutionContext().addWorkUnits(batches << 2);
	}

	final int getChunkSize() {
		// Chunk mode 1 gives chunks of one row; any other mode gives chunks of 10.
		return (this.settings.getChunkMode() == 1) ? 1 : 10;
	}

	@Override
	public void writeNativeSchema(final NativeSchema schema, final MapOptions bundle,
			final OutputStream stream) throws AdapterException {
		// The options bundle must be an SforceOptions; the exporter writes the schema to the
		// stream.
		final SchemaExporter engine = new SchemaExporter((SforceOptions) bundle,
				this.faultTranslator);
		engine.write(schema, stream);
	}

	private final void logErrors(List<com.sforce.soap.partner.Error> errors) {
		if (errors != null) {
			// Writes one CONFIG line per error, shaped as status:CODE|message|field|field, reusing
			// one builder that is cleared after each line.
			StringBuilder builder = new StringBuilder();
			for (int n = 0; n < errors.size(); n++) {
				final com.sforce.soap.partner.Error error = errors.get(n);
				builder.append("status:").append(
						error.getStatusCode());
				builder.append('|');
				builder.append(error.getMessage());
				final List<String> fields = error.getFields();
				if (fields != null) {
					for (int i = 0; i < fields.size(); i++) {
						builder.append('|');
						builder.append(fields.get(i));
					}
				}
				logger.config(builder.toString());
				builder.setLength(0);
			}
		}
	}

	@Override
	public AdapterDriver getDriver() {
		return this.holder;
	}

	@Override
	public AdapterSettings getSettings() {
		return this.settings;
	}

	/**
	 * @return Options of the current context.
	 */
	final SforceOptions getOptions() {
		// Read from the current context on each call, so a change of context options is seen at
		// once.
		return (SforceOptions) this.getContext().getOptions();
	}

	@Override
	public int getLoginCount() {
		// Needs a connected client; the field is read directly.
		return this.client.getLoginCount();
	}

	@Override
	public int getAttemptCount() {
		return this.attemptCount;
	}

	@Override
	public void setAttemptCount(final int value) {
		this.attemptCount = value;
	}

	final List<SObject> retrieveSObjects(final String targetObjectName,
			final String fieldList, final List<String> ids)
			throws AdapterException {
		List<SObject> result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		// Retry pattern used by many calls here: an 08S01 failure on the first attempt triggers
		// one new login and a repeat; an HYT00 failure is repeated while retryCount is below
		// settings.getRetryCount(); anything else is rethrown. Example with a retry count of 2:
		// timeouts on attempts 0 and 1 are retried and a third is thrown. If the failover login
		// fails, the original exception is thrown, not the login error.
		do {
			this.attemptCount++;
			try {
				result = this.client.retrieve(this.settings, cookie,
						targetObjectName, fieldList, ids);
				if (retryCount > 0) {
					// A warning rather than an exception tells the caller that a retry recovered.
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= this.settings.getRetryCount()) {
						// OK. We did the best we could...
						//
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {

						// OK. We did the best we could...
						//
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	final List<LeadConvertResult> convertLeads(final List<LeadConvert> leads)
			throws AdapterException {
		List<LeadConvertResult> result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		int retryCount = 0;
		// Two-pass loop: a success raises retryCount twice so the loop ends, while an 08S01
		// failure on the first pass logs in again and leaves one more pass. There is no timeout
		// retry here; an HYT00 failure is thrown.
		do {
			this.attemptCount++;
			try {
				result = this.client.convertLead(this.settings, cookie, leads);
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only one failover attempt.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {

						// OK. We did the best we could...
						//
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);
		return result;
	}

	final int countRows(final ObjectTypeDescriptor table) throws AdapterException {
		// A count() query: the number of rows arrives as the result's size rather than as records.
		// Qualified results follow query mode 1.
		StringBuilder buf = new StringBuilder("select count() from ");
		buf.append(table.getName());
		final QueryResult result = this.queryRecords(buf.toString(), this.getOptions().getQueryMode() == 1);
		return result.getSize();
	}

	/**
	 * Queries records using SOQL.
	 * 
	 * @param soql
	 *            SOQL query string.
	 * @return The query results.
	 * @throws AdapterException
	 */
	final QueryResult queryRecords(final String soql, boolean addTableNames) throws AdapterException {
		QueryResult results = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {

			this.attemptCount++;
			try {
				// addTableNames picks the qualified query call, which executeQuery and
				// queryRemovedRows ask for.
				if (addTableNames) {
					results = this.client.queryQualified(this.settings, cookie, soql);
				} else {
					results = this.client.query(this.settings, cookie, soql);
				}
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= this.settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return results;
	}

	final List<SaveResult> saveRecords(final List<SObject> sobjects,
			final boolean updateFlag) throws AdapterException {
		// An empty list returns an empty result without a server call.
		if (sobjects.size() == 0) {
			return new ArrayList<SaveResult>();
		}

		List<SaveResult> results = null;
		final ExecutionContext cookie = this.getExecutionContext();
		int retryCount = 0;
		// Same two-pass loop as convertLeads: at most one failover login and no timeout retry.
		do {
			this.attemptCount++;
			try {
				if (updateFlag) {
					results = this.client.update(this.settings, cookie,
							sobjects);
				} else {
					results = this.client.create(this.settings, cookie,
							sobjects);
				}
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only one failover attempt.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);
		return results;
	}

	final List<UpsertResult> upsertRecords(final String objectTypeName,
			final List<SObject> sobjects) throws AdapterException {
		List<UpsertResult> results = null;
		final ExecutionContext cookie = this.getExecutionContext();
		int retryCount = 0;
		// Same two-pass loop as saveRecords, but with no empty-list shortcut, so an empty list
		// still reaches the client.
		do {
			this.attemptCount++;
			try {
				results = this.client.upsert(this.settings, cookie,
						objectTypeName, sobjects);
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only one failover attempt.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);
		return results;
	}

	final List<DeleteResult> deleteRecords(final List<String> ids)
			throws AdapterException {

		// An empty list returns an empty result without a server call.
		if (ids.size() == 0) {
			return new ArrayList<DeleteResult>();
		}

		List<DeleteResult> results = null;
		final ExecutionContext cookie = this.getExecutionContext();
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				results = this.client.delete(this.settings, cookie, ids);
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only one failover attempt.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);

		return results;
	}

	private final List<DescribeSObjectResult> describeSObjects(
			final List<String> sObjectTypes) throws AdapterException {
		// An empty list returns an empty result without a server call; describeChunk relies on
		// this for zero objects.
		if (sObjectTypes.size() == 0) {
			return new ArrayList<DescribeSObjectResult>();
		}

		List<DescribeSObjectResult> result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				result = this.client.describeSObjects(this.settings, cookie,
						sObjectTypes);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	private final DescribeGlobalResult describeGlobal()
			throws AdapterException {
		// Same retry pattern as queryRecords: one failover login, then timeout retries up to the
		// configured count.
		DescribeGlobalResult result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				result = this.client.describeGlobal(this.settings, cookie);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	private final GetServerTimestampResult getServerTimestamp()
			throws AdapterException {
		// Same retry pattern as queryRecords.
		GetServerTimestampResult result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				result = this.client.getServerTimestamp(this.settings, cookie);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	private final GetUpdatedResult getUpdated(String tableName,
			XMLGregorianCalendar startDate, XMLGregorianCalendar endDate)
			throws AdapterException {
		// Same retry pattern as queryRecords; the start and end calendars are passed through
		// unchanged.
		GetUpdatedResult result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				result = this.client.getUpdated(tableName, startDate, endDate,
						this.settings, cookie);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	private final GetDeletedResult getDeleted(String tableName,
			XMLGregorianCalendar startDate, XMLGregorianCalendar endDate)
			throws AdapterException {
		// Same retry pattern as queryRecords.
		GetDeletedResult result = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				result = this.client.getDeleted(tableName, startDate, endDate,
						this.settings, cookie);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	/**
	 * Fetches the next batch of a query; not retried, since a query locator is not reused.
	 */
	final QueryResult queryMore(final String locator) throws AdapterException {
		this.attemptCount++;
		return this.client.queryMore(this.settings, this.getExecutionContext(), locator);
	}

	final QueryResult queryAll(final String soql) throws AdapterException {
		// Retries only HYT00 failures; there is no failover login branch, so an 08S01 failure is
		// thrown at once.
		QueryResult results = null;
		final ExecutionContext cookie = this.getExecutionContext();
		boolean success = false;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				results = this.client.queryAll(this.settings, cookie, soql);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("HYT00")
						|| retryCount >= this.settings.getRetryCount()) {
					throw e;
				} else {
					this.logger
							.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				}
			}
			retryCount++;
		} while (!success);
		return results;
	}

	final void awaitCreate(final List<Metadata> metadata)
			throws AdapterException {
		// Submits first, then polls all ids until every request is done, doubling the wait after
		// each unfinished poll. Example with timeoutMillis 60000: sleeps of 4000, 8000, 16000 and
		// 32000 ms; if still unfinished the next wait would be 64000, which passes the limit, so
		// metadataTimeout is thrown after 60000 ms in all.
		long waitMillis = INITIAL_WAIT_MILLIS;
		final List<AsyncResult> createAsyncStatus = submitCreate(metadata);
		final int size = createAsyncStatus.size();
		final ArrayList<String> ids = new ArrayList<String>(size);
		for (int n = 0; n < size; n++) {
			ids.add(createAsyncStatus.get(n).getId());
		}

		boolean allDone = false;
		List<AsyncResult> status;
		int statusSize;
		do {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
			}
			status = this.checkStatus(ids);
			statusSize = status.size();
			allDone = true;
			for (int n = 0; n < statusSize; n++) {
				final AsyncResult r = status.get(n);
				// The first unfinished result ends the scan; one is enough to wait again.
				if (!r.isDone()) {
					allDone = false;
					waitMillis = waitMillis << 1;
					if (waitMillis > this.settings.timeoutMillis) {
						throw this.faultTranslator.metadataTimeout();
					} else {

						// Do loop until done or until the wait limit is
						// reached.
						//
						if (this.logger.isLoggable(Level.FINER)) {
							this.logger
									.finer("Waiting for metadata create.  Wait milliseconds is: "
											+ waitMillis);
						}
					}
					break;
				}
			}
		} while (!allDone);

		// Scan for errors.

		for (int n = 0; n < statusSize; n++) {
			final AsyncResult r = status.get(n);
			if (r.getState() == AsyncRequestState.ERROR) {
				throw this.faultTranslator.metadataError(r.getStatusCode(), r
						.getMessage());
			}
		}
	}

	final void awaitDelete(final List<Metadata> metadata)
			throws AdapterException {
		long waitMillis = INITIAL_WAIT_MILLIS;
		final List<AsyncResult> deleteAsyncStatus = submitDelete(metadata);
		final int size = deleteAsyncStatus.size();
		final ArrayList<String> ids = new ArrayList<String>(size);
		for (int n = 0; n < size; n++) {
			ids.add(deleteAsyncStatus.get(n).getId());
		}

		boolean allDone = false;
		List<AsyncResult> status;
		int statusSize;
		do {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
			}

			status = this.checkStatus(ids);
			statusSize = status.size();
			allDone = true;
			for (int n = 0; n < statusSize; n++) {
				final AsyncResult r = status.get(n);
				// Same polling as awaitCreate, except the log line shows the wait before it is
				// doubled.
				if (!r.isDone()) {
					allDone = false;
					if (this.logger.isLoggable(Level.FINER)) {
						this.logger
								.finer("Waiting for metadata delete.  Wait milliseconds is: "
										+ waitMillis);
					}
					waitMillis = waitMillis << 1;
					if (waitMillis > this.settings.timeoutMillis) {
						throw this.faultTranslator.metadataTimeout();
					}
					break;
				}
			}
		} while (!allDone);

		// Scan for errors.

		for (int n = 0; n < statusSize; n++) {
			final AsyncResult r = status.get(n);
			if (r.getState() == AsyncRequestState.ERROR) {
				throw this.faultTranslator.metadataError(r.getStatusCode(), r
						.getMessage());
			}
		}
	}

	final void awaitUpdate(final List<UpdateMetadata> updates)
			throws AdapterException {
		// Same submit-then-poll sequence as awaitCreate, for update requests.
		long waitMillis = INITIAL_WAIT_MILLIS;
		final List<AsyncResult> updateAsyncStatus = submitUpdate(updates);
		final int size = updateAsyncStatus.size();
		final ArrayList<String> ids = new ArrayList<String>(size);
		for (int n = 0; n < size; n++) {
			ids.add(updateAsyncStatus.get(n).getId());
		}

		// Do loop until done or until the wait limit is reached.
		//
		boolean allDone = false;
		List<AsyncResult> status;
		int statusSize;
		do {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
			}
			status = this.checkStatus(ids);
			statusSize = status.size();
			allDone = true;
			for (int n = 0; n < statusSize; n++) {
				final AsyncResult r = status.get(n);
				if (!r.isDone()) {
					allDone = false;
					waitMillis = waitMillis << 1;
					if (waitMillis > this.settings.timeoutMillis) {
						throw this.faultTranslator.metadataTimeout();
					} else {
						if (this.logger.isLoggable(Level.FINER)) {
							this.logger
									.finer("Waiting for metadata update.  Wait milliseconds is: "
											+ waitMillis);
						}
					}
					break;
				}
			}
		} while (!allDone);

		// Scan for errors.

		for (int n = 0; n < statusSize; n++) {
			final AsyncResult r = status.get(n);
			if (r.getState() == AsyncRequestState.ERROR) {
				throw this.faultTranslator.metadataError(r.getStatusCode(), r
						.getMessage());
			}
		}
	}

	private final List<AsyncResult> submitCreate(final List<Metadata> metadata)
			throws AdapterException {
		final ExecutionContext cookie = this.getExecutionContext();
		// The metadata client is taken once before the loop, so a repeat after a failover login
		// goes through that same object.
		final MetadataClient session = this.client.getMetadataClient(this.settings,
				cookie);
		List<AsyncResult> createAsyncStatus = null;
		int retryCount = 0;
		// Two-pass loop as in saveRecords: one failover login on 08S01 and no timeout retry.
		do {
			this.attemptCount++;
			try {
				createAsyncStatus = session.createMetadata(this.settings, cookie, metadata);
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only 1 failover for create metadata.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);
		return createAsyncStatus;
	}

	private final List<AsyncResult> submitDelete(final List<Metadata> metadata)
			throws AdapterException {
		final ExecutionContext cookie = this.getExecutionContext();
		final MetadataClient session = this.client.getMetadataClient(this.settings,
				cookie);
		// Two-pass loop as in submitCreate.
		List<AsyncResult> deleteAsyncStatus = null;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				deleteAsyncStatus = session.deleteMetadata(this.settings, cookie,
						metadata);
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only 1 failover for delete metadata.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);
		return deleteAsyncStatus;
	}

	private final List<AsyncResult> submitUpdate(final List<UpdateMetadata> updates)
			throws AdapterException {
		final ExecutionContext cookie = this.getExecutionContext();
		final MetadataClient session = this.client.getMetadataClient(this.settings,
				cookie);
		// Two-pass loop as in submitCreate.
		List<AsyncResult> updateAsyncStatus = null;
		int retryCount = 0;
		do {
			this.attemptCount++;
			try {
				updateAsyncStatus = session.updateMetadata(this.settings, cookie, updates);
				retryCount++;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only 1 failover for update metadata.
				//
				if (!sqlState.equals("08S01") || retryCount != 0) {
					throw e;
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, cookie);
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (retryCount < 2);
		return updateAsyncStatus;
	}

	private final List<AsyncResult> checkStatus(final List<String> ids)
			throws AdapterException {
		final ExecutionContext cookie = this.getExecutionContext();
		final MetadataClient session = this.client.getMetadataClient(this.settings,
				cookie);
		List<AsyncResult> result = null;
		int retryCount = 0;
		boolean success = false;
		do {
			this.attemptCount++;
			try {
				result = session.checkMetadataStatus(this.settings, cookie, ids);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();

				// Only HYT00 is retried, up to the configured count; any other failure, 08S01
				// included, is thrown.
				if (sqlState.equals("HYT00")
						&& retryCount < this.settings.getRetryCount()) {
					this.logger
							.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw e;
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	@Override
	public MetadataObject defineTable(final String name, final boolean create)
			throws AdapterException {
		// A name already ending in __c in any letter case, such as Invoice__C, is used unchanged.
		if (create) {
			// A new table is a custom object: Invoice makes Invoice__c.
			return new SforceObjectMetadata(name.toLowerCase().endsWith("__c") ? name
					: name + "__c");
		}
		// The name matches ignoring case, as Salesforce's object names do.
		final MetadataMap map = this.getContext().getMetadataMap();
		MetadataSet set = null;
		// Pass 0 looks for the name itself and pass 1 for the name plus __c, stopping at the first
		// table found; so invoice finds a table named Invoice before one named Invoice__c.
		for (int pass = 0; pass < 2 && set == null; pass++) {
			for (int i = 0; i < map.getTableCount() && set == null; i++) {
				set = map.getTable(i).getName().equalsIgnoreCase(pass == 0 ? name : name + "__c")
						? map.getTable(i) : null;
			}
		}
		if (set == null) {
			throw ErrorCodes.error(22, name);
		}
		// The metadata uses the matched table's object name, not the name given.
		return new SforceObjectMetadata(set.getObjectName());
	}

	@Override
	public FieldMetadataBase newField() {
		return new SforceFieldMetadata();
	}

	/**
	 * CREATE TABLE creates the custom object with its fields in one request; ALTER TABLE creates
	 * the fields, and a name field updates the object. An ID column is the object's own Id and
	 * is not sent.
	 */
	@Override
	public void defineFields(final MetadataObject table, final List<FieldMetadataBase> fields,
			final boolean create) throws AdapterException {
		final String name = table.getName();
		// The label drops a trailing __c: Invoice__c gives Invoice, used for both the label and
		// the plural label.
		final String label = name.toLowerCase().endsWith("__c") ? name.substring(0,
				name.length() - 3) : name;
		final CustomObject object = new CustomObject();
		object.setFullName(name);
		object.setLabel(label);
		object.setPluralLabel(label);
		object.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		object.setSharingModel(SharingModel.READ_WRITE);
		final List<Metadata> created = new ArrayList<Metadata>();
		for (FieldMetadataBase item : fields) {
			final SforceFieldMetadata field = (SforceFieldMetadata) item;
			final CustomField customField = field.getCustomField();
			// A name field becomes the object's name field, with its full name cleared.
			if (field.isNameField) {
				customField.setFullName(null);
				object.setNameField(customField);
			} else if (customField.getType() != null && create) {
				// Inside its object a field has its own name only.
				customField.setFullName(customField.getFullName().substring(name.length() + 1));
				// The cut assumes a full name of object name, one separator, field name:
				// Invoice__c.Amount__c gives Amount__c. In CREATE TABLE the fields travel inside
				// the object, so the create request holds only the object.
				object.getFields().add(customField);
			} else if (customField.getType() != null) {
				// In ALTER TABLE each typed field is its own create request; fields with no type
				// are skipped in both modes.
				created.add(customField);
			}
		}
		if (create) {
			// A new object always gets a name field; when none was given, a TEXT field labeled
			// like Invoice Name is added.
			if (object.getNameField() == null) {
				final CustomField nameField = new CustomField();
				nameField.setLabel(label + " Name");
				nameField.setType(FieldType.TEXT);
				object.setNameField(nameField);
			}
			// The object goes first in the create list.
			created.add(0, object);
		} else if (object.getNameField() != null) {
			final UpdateMetadata update = new UpdateMetadata();
			update.setCurrentName(name);
			update.setMetadata(object);
			final List<UpdateMetadata> updates = new ArrayList<UpdateMetadata>();
			updates.add(update);
			awaitUpdate(updates);
		}
		// Nothing is sent when there is neither an object nor a typed field to create.
		if (!created.isEmpty()) {
			awaitCreate(created);
		}
	}

	@Override
	public void dropTable(final MetadataObject table) throws AdapterException {
		// The custom object is deleted by full name and the call waits until the delete request is
		// done.
		final CustomObject object = new CustomObject();
		object.setFullName(table.getName());
		final List<Metadata> deleted = new ArrayList<Metadata>();
		deleted.add(object);
		awaitDelete(deleted);
	}

	@Override
	public Procedure[] getProcedures() throws AdapterException {
		// Check if we have a connection.
		//
		if (this.client == null) {
			throw this.faultTranslator.notConnected();
		}

		// Reports come from one request, retried with the same pattern as queryRecords.
		final ReportListRequest request = new ReportListRequest(this.faultTranslator);
		ArrayList subResult = null;
		boolean success = false;
		int retryCount = 0;
		do {
			try {
				this.client.execute(request, this.settings);
				subResult = request.reports;
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		int addendum;
		// Enable flag 1 appends the eleven test procedures after the reports.
		if (this.settings.getEnableTestProcs() == 1) {
			addendum = TEST_PROC_COUNT;
		} else {
			addendum = 0;
		}
		final int reportCount = subResult.size();
		final Procedure[] result = new Procedure[reportCount
		                                                   + addendum];
		// toArray fills the first reportCount slots, since the array is at least that long; the
		// rest is filled below in a fixed order.
		subResult.toArray(result);
		if (addendum > 0) {
			int index = reportCount;
			result[index++] = new TestProcedure(TEST_METADATA_API,
					new TestParameter[] { new TestParameter("TESTNUM", Types.INTEGER) });
			result[index++] = new TestProcedure(DROP_TABLE,
					new TestParameter[] { new TestParameter("TABLENAME", Types.VARCHAR) });
			result[index++] = new TestProcedure(GET_ROW_COUNT,
					new TestParameter[] { new TestParameter("TABLENAME", Types.VARCHAR) });
			result[index++] = new TestProcedure(GET_TABLE_NATIVE_DDL,
					new TestParameter[] { new TestParameter("TABLENAME", Types.VARCHAR) });
			result[index++] = new TestProcedure(GET_TABLE_ANSI_DDL,
					new TestParameter[] { new TestParameter("TABLENAME", Types.VARCHAR) });
			result[index++] = new TestProcedure(GET_ALL_TABLE_ANSI_DDL,
					new TestParameter[] {});
			result[index++] = new TestProcedure(DESCRIBE_OBJECT,
					new TestParameter[] { new TestParameter("OBJECTNAME", Types.VARCHAR) });
			final TestParameter accountId = new TestParameter("ACCOUNTID",
					Types.VARCHAR);
			final TestParameter contactId = new TestParameter("CONTACTID",
					Types.VARCHAR);
			final TestParameter convertedStatus = new TestParameter(
					"CONVERTEDSTATUS", Types.VARCHAR);
			final TestParameter doNotCreateOpportunity = new TestParameter(
					"DONOTCREATEOPPORTUNITY", Types.BOOLEAN);
			final TestParameter leadId = new TestParameter("LEADID",
					Types.VARCHAR);
			final TestParameter opportunityName = new TestParameter(
					"OPPORTUNITYNAME", Types.VARCHAR);
			final TestParameter overwriteLeadSource = new TestParameter(
					"OVERWRITELEADSOURCE", Types.BOOLEAN);
			final TestParameter ownerId = new TestParameter("OWNERID",
					Types.VARCHAR);
			final TestParameter sendNotificationEmail = new TestParameter(
					"SENDNOTIFICATIONEMAIL", Types.BOOLEAN);

			// executeTestProcedure matches these parameters by name, so this order only sets how
			// they are listed.
			final TestParameter[] convertLeadParams = new TestParameter[9];
			convertLeadParams[0] = accountId;
			convertLeadParams[1] = contactId;
			convertLeadParams[2] = convertedStatus;
			convertLeadParams[3] = doNotCreateOpportunity;
			convertLeadParams[4] = leadId;
			convertLeadParams[5] = opportunityName;
			convertLeadParams[6] = overwriteLeadSource;
			convertLeadParams[7] = ownerId;
			convertLeadParams[8] = sendNotificationEmail;
			result[index++] = new TestProcedure(CONVERT_LEAD,
					convertLeadParams);
			final TestParameter tableName = new TestParameter("TABLENAME",
					Types.VARCHAR);
			final TestParameter startDate = new TestParameter("STARTDATE",
					Types.TIMESTAMP);
			final TestParameter endDate = new TestParameter("ENDDATE",
					Types.TIMESTAMP);
			final TestParameter[] updatedParams = new TestParameter[3];
			updatedParams[0] = tableName;
			updatedParams[1] = startDate;
			updatedParams[2] = endDate;
			result[index++] = new TestProcedure(
					GET_UPDATED_ROWS, updatedParams);

			// GETDELETED takes the same parameters as GETUPDATEDROWS.
			result[index++] = new TestProcedure(GET_DELETED,
					updatedParams);
			result[index++] = new TestProcedure(SLEEP,
					new TestParameter[] { new TestParameter("SECONDS", Types.INTEGER) });
		}
		return result;
	}

	@Override
	public ResultSetHandle callProcedure(final Procedure procedure,
			final ProcedureParameter[] parameters, final Object[] arguments)
			throws AdapterException {
		ResultSetHandle result = null;
		// Test procedures run only while test procedures are enabled. Otherwise every procedure is
		// cast to ReportDefinition.
		if (this.settings.getEnableTestProcs() == 1
				&& (procedure instanceof TestProcedure)) {
			result = executeTestProcedure((TestProcedure) procedure, parameters,
					arguments);
		} else {
			final ReportDefinition report = (ReportDefinition) procedure;
			// A report is fetched without parameters only when none are passed and it declares
			// none; otherwise it is described if needed and run with the given values. Example:
			// calling a report that declares parameters with no arguments still goes through
			// describe and run.
			boolean fetchNeeded = (parameters != null && parameters.length > 0);
			if (!fetchNeeded) {
				if (!report.hasParameters()) {
					result = fetchReport(report);
				} else {
					fetchNeeded = true;
				}
			}

			if (fetchNeeded) {
				if (!report.isDescribed()) {
					this.describeProcedure(report);
				}
				result = runReport(report, parameters, arguments);
			}
		}
		return result;
	}

	/**
	 * Converts a Timestamp into an XMLGregorianCalendar.
	 * 
	 * @param time
	 *            Timestamp value.
	 * @return XMLGregorianCalendar value.
	 */
	private final XMLGregorianCalendar toCalendar(Timestamp time) {
		// This calendar uses the UTC time zone so we can convert the timestamp
		// from milliseconds directly.
		//
		DatatypeFactory utils;
		try {
			// A new DatatypeFactory is made on each call, so a date range builds two.
			utils = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {

			// Should not happen.
			//
			throw new RuntimeException(e.getMessage());
		}
		GregorianCalendar calendar = new GregorianCalendar();

		// GetDeleted and GetUpdated requests are sent in UTC.
		//
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(time.getTime());
		return utils.newXMLGregorianCalendar(calendar);
	}

	/**
	 * Runs the GetUpdated call and returns a query cursor over the updated
	 * rows.
	 * 
	 * @param md
	 *            Table metadata
	 * @param startDate
	 *            Start date.
	 * @param endDate
	 *            End date.
	 * @return A result set handle for navigating the result set.
	 * @throws AdapterException
	 */
	private final ResultSetHandle queryUpdatedRows(MetadataSet md,
			Timestamp startDate, Timestamp endDate) throws AdapterException {
		XMLGregorianCalendar startCalendar = toCalendar(startDate);
		XMLGregorianCalendar endCalendar = toCalendar(endDate);
		GetUpdatedResult result = getUpdated(md.getObjectName(), startCalendar,
				endCalendar);
		// The cursor covers every column of the table; the ids from getUpdated become its key
		// values, as on the KEY_VALUE_QUERY path of executeQuery.
		final int ncolumns = md.getColumnCount();
		SforceXmlType[] types = new SforceXmlType[ncolumns];
		Column[] columns = new Column[ncolumns];
		for (int n = 0; n < ncolumns; n++) {
			Column column = md.getColumn(n);
			columns[n] = column;
			types[n] = (SforceXmlType) column.getTypeDescriptor();
		}
		QueryResultCursor cursor = new QueryResultCursor(this,
				(ObjectTypeDescriptor) md.getDescriptor(),
				types, columns);
		List<String> ids = result.getIds();
		String[] values = new String[ids.size()];
		ids.toArray(values);
		cursor.setValues(values);
		return cursor;
	}

	/**
	 * Runs the GetDeleted call and returns a table with the id and delete date
	 * of each deleted row.
	 * 
	 * @param md
	 *            Table metadata
	 * @param startDate
	 *            Start date.
	 * @param endDate
	 *            End date.
	 * @return A result set handle for navigating the result set.
	 * @throws AdapterException
	 */
	private final ResultSetHandle queryDeletedRows(MetadataSet md,
			Timestamp startDate, Timestamp endDate) throws AdapterException {
		XMLGregorianCalendar startCalendar = toCalendar(startDate);
		XMLGregorianCalendar endCalendar = toCalendar(endDate);
		GetDeletedResult result = getDeleted(md.getObjectName(), startCalendar,
				endCalendar);

		// Both columns are strings: the record id and the deleted date in XML date-time form.
		CsvResultTable cursor = new CsvResultTable(new String[] {
				"ROWID", "DELETEDATE" }, this.faultTranslator);
		List<DeletedRecord> records = result.getDeletedRecords();
		for (int n = 0; n < records.size(); n++) {
			DeletedRecord r = records.get(n);
			String[] values = new String[2];
			values[0] = r.getId();
			values[1] = r.getDeletedDate().toXMLFormat();
			cursor.addRow(values);
		}
		return cursor;
	}

	private final ResultSetHandle executeTestProcedure(
			final TestProcedure procedure, final ProcedureParameter[] parameters,
			final Object[] arguments) throws AdapterException {
		// Most branches set result and fall through to the one-row STATUS table at the end;
		// GETALLTABLEANSIDDL, CONVERTLEAD, GETUPDATEDROWS and GETDELETED return their own tables
		// instead.
		String result = "ok";
		final String procName = procedure.getName();
		if (procName.equals(TEST_METADATA_API)) {
			result = "ok";
		} else {
			if (procName.equals(DROP_TABLE)) {
				result = "ok";
			} else if (procName.equals(GET_ROW_COUNT)) {
				// The table name is looked up in the metadata map, and the count comes from
				// countRows' count() query.
				final String tableName = (String) arguments[0];
				final MetadataMap dd = this.getContext().getMetadataMap();
				final MetadataSet set = dd.getTableByName(tableName);
				if (set == null) {
					throw ErrorCodes.error(22);
				}
				final ObjectTypeDescriptor type = (ObjectTypeDescriptor) set.getDescriptor();
				final int rowCount = countRows(type);
				result = Integer.toString(rowCount);
			} else if (procName.equals(GET_TABLE_NATIVE_DDL)) {
				final String tableName = (String) arguments[0];
				final MetadataMap dd = this.getContext().getMetadataMap();
				final MetadataSet set = dd.getTableByName(tableName);
				if (set == null) {
					throw ErrorCodes.error(22);
				}
				result = SforceTable.buildCreateNativeTable(set);
			} else if (procName.equals(GET_TABLE_ANSI_DDL)) {
				final String tableName = (String) arguments[0];
				final MetadataMap map = this.getContext().getMetadataMap();
				MetadataSet table = map.getTableByName(tableName);
				if (table == null) {
					throw ErrorCodes.error(22);
				}
				result = SforceTable.buildCreateTable(table);
			} else if (procName.equals(GET_ALL_TABLE_ANSI_DDL)) {
				CsvResultTable runTimeTable = new CsvResultTable(
						new String[] { "TABLE_DEFINITION", }, this.faultTranslator);

				final MetadataMap map = this.getContext().getMetadataMap();
				final int tables = map.getTableCount();
				for (int n = 0; n < tables; n++) {
					final MetadataSet set = map.getTable(n);
					// Only tables whose descriptor supports DDL get a row.
					if (((ObjectTypeDescriptor) set.getDescriptor())
							.isDdlSupported()) {
						final String ddl = SforceTable.buildCreateTable(set);
						runTimeTable.addRow(new String[] { ddl, });
					}
				}
				runTimeTable.fillDefaultWidths();
				return runTimeTable;
			}

			else if (procName.equals(DESCRIBE_OBJECT)) {
				final String sobjectType = (String) arguments[0];
				final ArrayList<String> types = new ArrayList<String>();
				types.add(sobjectType);
				final List<DescribeSObjectResult> results = describeSObjects(types);
				// The status is how many descriptions came back for the single name sent.
				result = Integer.toString(results.size());
			}

			else if (procName.equals(CONVERT_LEAD)) {

				final LeadConvert convert = new LeadConvert();
				// Arguments are matched to fields by parameter name, so their order does not
				// matter and unknown names are ignored; a null boolean argument becomes false
				// through toBoolean.
				for (int n = 0; n < parameters.length; n++) {
					final Object value = arguments[n];
					final String paramName = parameters[n].getName();

					if (paramName.equals("ACCOUNTID")) {
						convert.setAccountId((String) value);
					} else if (paramName.equals("CONTACTID")) {
						convert.setContactId((String) value);
					} else if (paramName.equals("CONVERTEDSTATUS")) {
						convert.setConvertedStatus((String) value);
					} else if (paramName.equals("DONOTCREATEOPPORTUNITY")) {
						convert.setDoNotCreateOpportunity(toBoolean(value,
								false));
					} else if (paramName.equals("LEADID")) {
						convert.setLeadId((String) value);
					} else if (paramName.equals("OPPORTUNITYNAME")) {
						convert.setOpportunityName((String) value);
					} else if (paramName.equals("OVERWRITELEADSOURCE")) {
						convert.setOverwriteLeadSource(toBoolean(value, false));
					} else if (paramName.equals("OWNERID")) {
						convert.setOwnerId((String) value);
					} else if (paramName.equals("SENDNOTIFICATIONEMAIL")) {
						convert.setSendNotificationEmail(toBoolean(value, false));
					}
				} // for
				final ArrayList<LeadConvert> leadConverts = new ArrayList<LeadConvert>(
						1);
				leadConverts.add(convert);
				final List<LeadConvertResult> results = convertLeads(leadConverts);

				CsvResultTable runTimeTable = new CsvResultTable(
						new String[] { "ACCOUNTID", "CONTACTID", "LEADID",
								"OPPORTUNITYID", "SUCCESS", }, this.faultTranslator);
				LeadConvertResult current = results.get(0);
				List<com.sforce.soap.partner.Error> serverErrors = current.getErrors();
				// A server error stops here as an exception built from the first error; only an
				// error-free result becomes a row.
				if (serverErrors != null && serverErrors.size() > 0) {
					RowError simpleFault = this.faultTranslator.translateError(0, 0,
							serverErrors.get(0));
					throw new AdapterException(simpleFault
							.getMessage(), simpleFault.getSqlState(),
							simpleFault.getVendorCode());
				}
				runTimeTable.addRow(new String[] {
						current.getAccountId(),
						current.getContactId(),
						current.getLeadId(),
						current.getOpportunityId(),
						(current.isSuccess()) ? "TRUE"
								: "FALSE" });
				return runTimeTable;
			} else if (procName.equals(GET_UPDATED_ROWS)
					|| procName.equals(GET_DELETED)) {
				String tableName = null;
				Timestamp startDate = null;
				Timestamp endDate = null;
				for (int n = 0; n < parameters.length; n++) {
					final Object value = arguments[n];
					final String paramName = parameters[n].getName();
					if (paramName.equals("TABLENAME")) {
						tableName = (String) value;
					} else if (paramName.equals("STARTDATE")) {
						startDate = (Timestamp) value;
					} else if (paramName.equals("ENDDATE")) {
						endDate = (Timestamp) value;
					}
				}
				final MetadataMap dd = this.getContext().getMetadataMap();
				MetadataSet md = dd.getTableByName(tableName);
				if (md == null) {
					throw ErrorCodes.error(22, tableName);
				}
				// A start date is required; a missing end date defaults to the current time.
				if (startDate == null) {
					throw ErrorCodes.error(200);
				}
				if (endDate == null) {
					endDate = new Timestamp(System.currentTimeMillis());
				}

				if (procName.equals(GET_UPDATED_ROWS)) {
					return queryUpdatedRows(md, startDate, endDate);
				} else {
					return queryDeletedRows(md, startDate, endDate);
				}
			} else if (procName.equals(SLEEP)) {
				final Integer seconds = (Integer) arguments[0];
				// Example: an argument of 5 gives 5000 ms of sleep and a status of 5.
				long millis = seconds.intValue() * 1000;

				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}
				result = seconds.toString();
			} else {
				// An unknown name is not an error; it yields a status row with this text.
				result = "procedure not found";
			}
		}
		CsvResultTable runTimeTable = new CsvResultTable(
				new String[] { "STATUS" }, this.faultTranslator);
		runTimeTable.addRow(new String[] { result });
		runTimeTable.fillDefaultWidths();
		return runTimeTable;
	}

	/**
	 * Converts an object into a boolean.
	 * 
	 * @param value
	 *            Value to convert.
	 * @param defaultValue
	 *            Value to assign if value is null.
	 * @return The converted value.
	 */
	private static boolean toBoolean(Object value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// A non-null value must be a Boolean; the cast throws otherwise.
		return ((Boolean) value).booleanValue();
	}

	/**
	 * Runs a Salesforce report with parameters and returns the report results.
	 * 
	 * @param report
	 *            Report definition.
	 * @param parameters
	 *            Parameter definition.
	 * @param parameterValues
	 *            Parameter values.
	 * @return The report results.
	 * @throws AdapterException
	 */
	private final CsvResultTable runReport(final ReportDefinition report,
			final ProcedureParameter[] parameters, final Object[] parameterValues)
			throws AdapterException {
		// The request is built once and resent on each retry, with the same pattern as
		// queryRecords.
		final PostReportRequest request = new PostReportRequest(report, parameters,
				parameterValues, this);
		CsvResultTable result = null;
		boolean success = false;
		int retryCount = 0;
		do {
			try {
				this.client.execute(request, this.settings);
				result = request.results;
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (!success);
		return result;
	}

	private final CsvResultTable fetchReport(final ReportDefinition report)
			throws AdapterException {
		// Same retry pattern as runReport, for a report run without parameters.
		final GetReportRequest request = new GetReportRequest(report,
				this.faultTranslator);
		CsvResultTable result = null;
		boolean success = false;
		int retryCount = 0;
		do {
			try {
				this.client.execute(request, this.settings);
				result = request.results;
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (success == false);
		return result;
	}

	/**
	 * @return Returns the maximum batch size.
	 */
	@Override
	public int getMaxBatchSize(int operationType) {

		/*
		 * Operation type 2 is limited to BATCH_SIZE, everything else to
		 * MAX_SOQL_LENGTH. A smaller configured batch size wins.
		 */
		final int HARD_MAX;
		if (operationType == 2) {
			HARD_MAX = BATCH_SIZE;
		} else {
			HARD_MAX = MAX_SOQL_LENGTH;
		}

		// Example: a configured size of 500 gives 200 for operation 2 and 500 for other
		// operations; 0, or any size at or above the ceiling, gives the ceiling.
		final int userBatchSize = this.settings.getBatchSize();
		if (userBatchSize == 0 || userBatchSize >= HARD_MAX) {
			return HARD_MAX;
		} else {
			return userBatchSize;
		}
	}

	/**
	 * Accepts a set of rows to be processed via Salesforce's Bulk Load
	 * API.
	 * 
	 */
	@Override
	public BulkLoader createBulkLoader(final BulkLoader.Request request)
			throws AdapterException {
		// A concurrency above 1 uses a JobGroup; 1 or less uses a single JobInfo.
		if (request.concurrency > 1) {
			return new JobGroup(this, request);
		}
		return new JobInfo(this, request);
	}

	/**
	 * Sends the batch as one Bulk API job.
	 */
	protected int executeBulkLoad(final DmlBatch batch) throws AdapterException {
		final BulkLoader.Request request = new BulkLoader.Request();
		// Concurrency 1 always yields a JobInfo, and its load result becomes executeBatch's return
		// value.
		request.concurrency = 1;
		return this.createBulkLoader(request).load(batch);
	}

	/**
	 * Adds a batch of rows to a job.
	 * 
	 * @param job
	 *            Bulk Load job information.
	 * @param batchContent
	 *            Batch content.
	 * @return Batch information.
	 */
	final BatchInfo addBatch(JobInfo job, BatchContent batchContent)
			throws AdapterException {
		// Sent once, outside the retry loops used by the other bulk requests; the created batch is
		// read from the request afterwards.
		final CreateBatchRequest request = new CreateBatchRequest(job, batchContent, this.faultTranslator);
		this.client.execute(request, this.settings);
		return request.batchSource;
	}

	/**
	 * Creates a job.
	 * 
	 * @param job
	 *            Job information.
	 */
	final void createJob(JobInfo job, String tableName)
			throws AdapterException {
		boolean success = false;
		int retryCount = 0;
		// The job XML is built once for the table, and the same request is resent on retry.
		final CreateJobRequest request = new CreateJobRequest(job, job.buildJobXml(tableName), this.faultTranslator);
		do {
			try {
				this.client.execute(request, this.settings);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (success == false);
	}

	/**
	 * Requests batch status.
	 * 
	 * @param batch
	 *            Batch information. This object is updated with the status
	 *            response.
	 */
	final void requestBatchStatus(BatchInfo batch) throws AdapterException {
		boolean success = false;
		int retryCount = 0;
		// Same retry pattern as createJob; the request object is reused across attempts.
		final BatchStatusRequest request = new BatchStatusRequest(batch, this.faultTranslator);
		do {
			try {
				this.client.execute(request, this.settings);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (success == false);
	}

	/**
	 * Fetches batch results.
	 * 
	 * @param batch
	 *            Batch information.
	 */
	final CsvResultTable fetchBatchResults(BatchInfo batch)
			throws AdapterException {
		CsvResultTable result = null;
		boolean success = false;
		int retryCount = 0;
		// Same retry pattern as createJob; the results are read from the request after a
		// successful execute.
		final BatchResultRequest request = new BatchResultRequest(batch, this.faultTranslator);
		do {
			try {
				this.client.execute(request, this.settings);
				result = request.results;
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (success == false);
		return result;
	}

	@Override
	public int getCallCount() {
		return this.client.getCallCount();
	}

	/**
	 * Describes a procedure, and its parameters if it has any.
	 * 
	 * @param procedure
	 *            Procedure object.
	 */
	@Override
	public void describeProcedure(final Procedure procedure)
			throws AdapterException {
		int retryCount = 0;
		boolean success = false;
		final ReportDefinition report = (ReportDefinition) procedure;
		final GetParameterInfoRequest request = new GetParameterInfoRequest(report,
				this.faultTranslator);
		do {
			try {
				this.client.execute(request, this.settings);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (success == false);
		// Check this in case we need to describe parameters.

		if (report.hasParameters()) {
			this.describeParameters(procedure);
		}
	}

	private final void describeParameters(final Procedure procedure)
			throws AdapterException {
		int retryCount = 0;
		boolean success = false;
		final ReportDefinition report = (ReportDefinition) procedure;
		// Same retry pattern as describeProcedure, for the parameter details.
		final PostParameterInfoRequest request = new PostParameterInfoRequest(report,
				this.faultTranslator);
		do {
			try {
				this.client.execute(request, this.settings);
				if (retryCount > 0) {
					addWarning(this.faultTranslator.retrySucceeded(retryCount));
				}
				success = true;
			} catch (AdapterException e) {
				final String sqlState = e.getSqlState();
				if (!sqlState.equals("08S01") || retryCount != 0) {
					if (!sqlState.equals("HYT00")
							|| retryCount >= settings.getRetryCount()) {
						throw e;
					} else {
						this.logger
								.config("Detected timeout. Retrying operation.  Retry count: "
										+ retryCount);
					}
				} else {

					// Try to log in again.
					//
					try {
						this.logger.config("Attempting failover login");
						this.attemptCount++;
						this.client.login(this.settings, getExecutionContext());
						addWarning(this.faultTranslator.failoverSucceeded());
					} catch (AdapterException ee) {
						throw e;
					}
				}
			}
			retryCount++;
		} while (success == false);
	}

	final DateFormat getDateFormat() {
		if (this.dateFormat == null) {
			// Uses the client's locale, so the first call must come while connected; the format is
			// kept afterwards.
			this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, client
					.getLocale());
		}
		return this.dateFormat;
	}

	@Override
	public HashMap<String, Integer> describeTableTypes(final Table table) throws AdapterException {
		return new SforceSchemaBuilder(this).buildTableTypes((SforceTable) table);
	}

	@Override
	public HashMap<String, Integer> describeSelectItemTypes(final MetadataSet set,
			final FieldMetadataBase item, final int cursorId) throws AdapterException {
		return new SforceSchemaBuilder(this).buildFieldTypes(set,
				(SforceFieldMetadata) item, cursorId);
	}

	@Override
	public HashMap<String, Integer> describeColumnTypes(final Column column)
			throws AdapterException {
		return new SforceSchemaBuilder(this).buildColumnTypes(column);
	}

	@Override
	public HashMap<String, Integer> describeSetTypes(final MetadataSet set,
			final boolean first) throws AdapterException {
		final ObjectTypeDescriptor table = (ObjectTypeDescriptor) set
				.getDescriptor();
		final SforceSchemaBuilder buf = new SforceSchemaBuilder(this);
		final HashMap<String, Integer> dataTypeMap = new HashMap<String, Integer>();
		// The map starts from the schema's type map, and the object's own types are added on top.
		SforceSchema schema = ((SforceSchema) this.getContext().getMetadataMap()
				.getSchema());
		schema.fillTypeMap(dataTypeMap);

		buf.buildObjectTypes(table, first, dataTypeMap);
		return dataTypeMap;
	}

	@Override
	public HashMap<String, Integer> describeForeignKeyTypes(MetadataSet tables, Column key,
			Relationship foreignKey) throws AdapterException {
		return new SforceSchemaBuilder(this).buildForeignKeyTypes(tables, key, foreignKey);
	}

	final DocumentBuilder getDocumentBuilder() throws AdapterException {
		// Built once and reused for later calls.
		if (this.documentBuilder == null) {
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			try {
				this.documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw this.faultTranslator.configurationError(e);
			}
		}
		return this.documentBuilder;
	}

	final void registerFilter(SforceSchema schema) {
		// Needs a connected client; the schema is handed to it.
		this.client.register(schema);
	}
	
	@Override
	public int getCacheMode(final int originator, final CacheDefinition cacheDefinition) {

		// The definition's refresh mode holds only in the regular query mode and for a cacheable table.
		//
		if (this.getOptions().getQueryMode() == 1
				|| !cacheDefinition.getTable().getDescriptor().isCacheable()) {
			// In query mode 1, or for a table that is not cacheable, every refresh reloads all rows.
			return CacheDefinition.REFRESH_MODE_FULL;
		}
		// Otherwise the base class decides from the definition.
		return super.getCacheMode(originator, cacheDefinition);
	}
}
