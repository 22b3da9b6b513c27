package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.lib.ValueList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Runs INSERT, UPSERT, UPDATE and DELETE on one table: reads the statement, gathers its rows
 * into a table operation (a ColumnListOp of the rows to create, update or upsert, a ColumnKeyOp
 * of the ids to delete) and runs it for a SqlClient. UPDATE and DELETE first find the ids of
 * their rows by a SELECT of the table's id column with the statement's WHERE. Values are
 * literals or ? markers.
 */
final class DmlStatement
{
	private final Session session;
	private final DriverRequest request;
	private final Tokenizer tokenizer;
	private final SqlClient client;

	/** The current token, whether it was quoted, and the end of the token before it */
	private String token;
	private boolean quoted;
	private int last;

	/** The ? markers read so far */
	private int markers;

	private DmlStatement(Session session, DriverRequest request)
	{
		this.session = session;
		this.request = request;
		this.tokenizer = new Tokenizer(request.sql);
		this.client = new SqlClient(session);
	}

	/**
	 * Runs the statement of an EXECUTE request; the reply gets the count of rows done and one
	 * warning per row that the server rejected.
	 */
	static DriverRequest execute(Session session, DriverRequest request, DriverRequest reply)
			throws AdapterException
	{
		DmlStatement statement = new DmlStatement(session, request);
		TableOp op = statement.parse();
		AdapterException[] errors = op.execute(statement.client);
		reply.updateCount = statement.client.count;
		for (int i = 0; i < errors.length; i++) {
			reply.addWarning(errors[i].getMessage());
		}
		return reply;
	}

	private TableOp parse() throws AdapterException
	{
		move();
		String verb = token.toUpperCase(Locale.ROOT);
		move();
		if (verb.equals("DELETE")) {
			expect("FROM");
		} else if (!verb.equals("UPDATE")) {
			expect("INTO");
		}
		int from = last;
		Names.Ref name = new Names.Ref(token, quoted, null);
		move();
		if (accept(".")) {
			name = new Names.Ref(token, quoted, name);
			move();
		}
		String tableText = request.sql.substring(from, last).trim();
		DatabaseContext database = session.getDatabase();
		MetadataSet metadata = database.findTable(name);
		SqlTable table = new SqlTable(database, name, metadata, false);
		int id = -1;
		for (int i = 0; i < metadata.getColumnCount() && id < 0; i++) {
			if (metadata.getColumn(i).isRequired()) {
				id = i;
			}
		}

		ArrayList<Column> columns = new ArrayList<Column>();
		ValueList rows = new ValueList();
		if (verb.equals("DELETE")) {
			client.operation = 2;
			client.columns = new Column[] { metadata.getColumn(id) };
			client.idIndex = 0;
			List<Object[]> ids = findIds(tableText, metadata.getColumn(id));
			Object[] keys = new Object[ids.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = ids.get(i)[0];
			}
			return new ColumnKeyOp(table, keys, null, new boolean[0]);
		}
		if (verb.equals("UPDATE")) {
			client.operation = 3;
			expect("SET");
			ArrayList<Object> values = new ArrayList<Object>();
			do {
				columns.add(column(metadata));
				expect("=");
				values.add(value(columns.get(columns.size() - 1)));
			} while (accept(","));
			List<Object[]> ids = findIds(tableText, metadata.getColumn(id));
			for (Object[] row : ids) {
				Object[] updateRow = Arrays.copyOf(values.toArray(), values.size() + 1);
				updateRow[values.size()] = row[0];
				rows.add(updateRow);
			}
			columns.add(metadata.getColumn(id));
			client.columns = columns.toArray(new Column[columns.size()]);
			client.idIndex = columns.size() - 1;
			return new ColumnListOp(table, rows);
		}

		// INSERT and UPSERT: the rows get a cell for the id the server gives them.
		client.operation = verb.equals("UPSERT") ? 4 : 1;
		if (accept("(")) {
			do {
				columns.add(column(metadata));
			} while (accept(","));
			expect(")");
		} else {
			for (int i = 0; i < metadata.getColumnCount(); i++) {
				columns.add(metadata.getColumn(i));
			}
		}
		int n = columns.size();
		for (int i = 0; i < n; i++) {
			if (client.operation == 4 && client.externalIdColumn == null
					&& columns.get(i).getTypeDescriptor().isExternalId()) {
				client.externalIdColumn = columns.get(i);
			}
		}
		ErrorCodes.check(client.operation != 4 || client.externalIdColumn != null, 350, tableText);
		client.idIndex = columns.indexOf(metadata.getColumn(id));
		if (client.idIndex < 0) {
			client.idIndex = n;
			columns.add(metadata.getColumn(id));
		}
		client.columns = columns.toArray(new Column[columns.size()]);
		expect("VALUES");
		do {
			expect("(");
			Object[] row = new Object[columns.size()];
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					expect(",");
				}
				row[i] = value(columns.get(i));
			}
			expect(")");
			rows.add(row);
		} while (accept(","));
		ErrorCodes.check(token.length() == 0, 11, token);
		return new ColumnListOp(table, rows);
	}

	/**
	 * The ids of the rows the statement's WHERE (if any, the rest of the text) selects, read by
	 * a SELECT of the id column with the ? markers that are left.
	 */
	private List<Object[]> findIds(String tableText, Column id) throws AdapterException
	{
		DriverRequest query = new DriverRequest(DriverRequest.EXECUTE, request.group, request.code);
		query.sql = "SELECT " + id.getName() + " FROM " + tableText; //$NON-NLS-1$ //$NON-NLS-2$
		if (accept("WHERE")) { //$NON-NLS-1$
			query.sql += " WHERE " + request.sql.substring(last); //$NON-NLS-1$
		} else {
			ErrorCodes.check(token.length() == 0, 11, token);
		}
		Object[] parameters = request.parameters == null ? new Object[0] : request.parameters;
		query.parameters = Arrays.copyOfRange(parameters, markers, parameters.length);
		return session.handle(query).rows;
	}

	/**
	 * Reads a column name of the table.
	 */
	private Column column(MetadataSet table) throws AdapterException
	{
		String name = Names.fold(token, quoted);
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (quoted ? table.getColumn(i).getName().equals(name)
					: table.getColumn(i).getName().equalsIgnoreCase(name)) {
				move();
				return table.getColumn(i);
			}
		}
		throw ErrorCodes.error(227, name);
	}

	/**
	 * Reads a value: a 'string', a number, NULL, TRUE, FALSE or a ? marker; returns it as the
	 * column's type.
	 */
	private Object value(Column column) throws AdapterException
	{
		Object value;
		if (quoted) {
			value = token;
		} else if (token.equals("?")) { //$NON-NLS-1$
			ErrorCodes.check(request.parameters != null && markers < request.parameters.length, 11, token);
			value = request.parameters[markers++];
		} else if (token.equalsIgnoreCase("NULL")) { //$NON-NLS-1$
			value = null;
		} else if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) { //$NON-NLS-1$ //$NON-NLS-2$
			value = Boolean.valueOf(token);
		} else {
			String sign = "";
			if (token.equals("-") || token.equals("+")) { //$NON-NLS-1$ //$NON-NLS-2$
				sign = token.equals("-") ? "-" : ""; //$NON-NLS-1$ //$NON-NLS-2$
				move();
			}
			try {
				value = new BigDecimal(sign + token);
			} catch (NumberFormatException e) {
				throw ErrorCodes.error(11, token);
			}
		}
		move();
		if (value == null) {
			return null;
		}
		return new SqlValue(SqlValue.VALUE, value instanceof Boolean ? value : value.toString(), 0,
				column.getScale()).evaluate(session.getAdapter(column.getTable()), column.getType());
	}

	private void move() throws AdapterException
	{
		last = tokenizer.getPosition();
		token = tokenizer.getString();
		quoted = tokenizer.isQuotedToken();
	}

	private boolean accept(String word) throws AdapterException
	{
		if (!quoted && token.equalsIgnoreCase(word)) {
			move();
			return true;
		}
		return false;
	}

	private void expect(String word) throws AdapterException
	{
		ErrorCodes.check(accept(word), 11, token);
	}
}
