package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.rowio.RowReader;
import com.obvivio.cloud.sql.rowio.RowWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One request from the driver, or one reply to it. The header is the operation type, the group
 * (the connection id) and the code (a statement id; 0 for the connection itself); the fields
 * after it hold the body of the operation.
 */
public class DriverRequest {

	public static final int ERROR = 2;
	public static final int EXECUTE = 3;
	public static final int RESULT = 4;
	public static final int SCHEMAS = 5;
	public static final int PROCEDURES = 6;
	public static final int DISCONNECT = 8;
	public static final int CONNECT = 17;

	/**
	 * The operation names, indexed by type; entry 0, also used for every type without a name, is
	 * the name for unknown operations.
	 */
	public static final String[] NAMES = new String[18];
	static {
		Arrays.fill(NAMES, "UNKNOWN"); //$NON-NLS-1$
		NAMES[ERROR] = "ERROR"; //$NON-NLS-1$
		NAMES[EXECUTE] = "EXECUTE"; //$NON-NLS-1$
		NAMES[RESULT] = "RESULT"; //$NON-NLS-1$
		NAMES[SCHEMAS] = "SCHEMAS"; //$NON-NLS-1$
		NAMES[PROCEDURES] = "PROCEDURES"; //$NON-NLS-1$
		NAMES[DISCONNECT] = "DISCONNECT"; //$NON-NLS-1$
		NAMES[CONNECT] = "CONNECT"; //$NON-NLS-1$
	}

	public int type;
	public int group;
	public int code;

	/** CONNECT request: the connection properties. */
	public String properties;

	/** CONNECT reply: describes the connection. */
	public String description;

	/** EXECUTE request: the SQL and the values of its ? markers. */
	public String sql;
	public Object[] parameters;

	/** SCHEMAS request: whether PUBLIC is listed. */
	public boolean includePublic;

	/** ERROR reply. */
	public String message;
	public String sqlState;
	public int vendorCode;

	/** RESULT reply: the columns, the rows, the update count (-1 for a query). */
	public final List<String> columnNames = new ArrayList<String>();
	public final List<Integer> columnTypes = new ArrayList<Integer>();
	public final List<Object[]> rows = new ArrayList<Object[]>();
	public long updateCount = -1;

	/** RESULT and ERROR replies: the warnings. */
	public final List<String> warnings = new ArrayList<String>();

	/**
	 * A reply of the given type, to be filled in by its handler.
	 */
	public DriverRequest(int type, int group, int code) {
		this.type = type;
		this.group = group;
		this.code = code;
	}

	/**
	 * Reads a request: the header, then the body of its operation.
	 */
	public DriverRequest(RowReader in) throws AdapterException {
		type = in.readInt();
		group = in.readInt();
		code = in.readInt();
		switch (type) {
		case CONNECT:
			in.readInt(); // the protocol version
			properties = in.readString();
			break;
		case EXECUTE:
			sql = in.readString();
			int count = in.readInt();
			ErrorCodes.check(count >= 0, 303);
			parameters = new Object[count];
			for (int i = 0; i < count; i++) {
				parameters[i] = in.readValue(in.readInt());
			}
			break;
		case SCHEMAS:
			includePublic = in.readInt() == 1;
			break;
		case PROCEDURES:
		case DISCONNECT:
			break;
		default:
			throw ErrorCodes.error(302, type);
		}
	}

	/**
	 * An ERROR reply to the request (group and code 0 when there is none): the message, the
	 * SQLSTATE and vendor code of an AdapterException, or a general SQLSTATE for any other
	 * throwable.
	 */
	public DriverRequest(Throwable ex, DriverRequest request) {
		this(ERROR, request == null ? 0 : request.group, request == null ? 0 : request.code);
		message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		if (ex instanceof AdapterException) {
			sqlState = ((AdapterException) ex).getSqlState();
			vendorCode = ((AdapterException) ex).getVendorCode();
		} else {
			sqlState = "HY000"; //$NON-NLS-1$
		}
	}

	public void addColumn(String name, int sqlType) {
		columnNames.add(name);
		columnTypes.add(sqlType);
	}

	public void addRow(Object[] values) {
		rows.add(values);
	}

	public void addWarning(String warning) {
		warnings.add(warning);
	}

	/**
	 * Writes the reply: the header, then the body of its type.
	 */
	public void write(RowWriter out) {
		out.writeInt(type);
		out.writeInt(group);
		out.writeInt(code);
		switch (type) {
		case ERROR:
			out.writeString(message);
			out.writeString(sqlState);
			out.writeInt(vendorCode);
			out.writeInt(0);
			break;
		case CONNECT:
			out.writeString(description);
			break;
		case RESULT:
			int columns = columnNames.size();
			out.writeInt(columns);
			for (int i = 0; i < columns; i++) {
				out.writeString(columnNames.get(i));
				out.writeInt(columnTypes.get(i));
			}
			out.writeInt(rows.size());
			for (Object[] row : rows) {
				for (int i = 0; i < columns; i++) {
					out.writeValue(columnTypes.get(i), row[i]);
				}
			}
			out.writeLong(updateCount);
			out.writeInt(warnings.size());
			for (String warning : warnings) {
				out.writeString(warning);
			}
			break;
		default:
			break;
		}
	}
}
