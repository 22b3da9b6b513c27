package com.obvivio.cloud.sql.rowio;

import com.obvivio.cloud.sql.DataTable;
import com.obvivio.cloud.sql.DataTypes;
import com.obvivio.cloud.sql.StoredObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * A plain binary stream to which rows of the local tables are written, over a byte array.
 * Integers are big-endian. Each value is one byte, 0 for null or 1, followed for a non-null value
 * by the value in the storage form of its column type ({@link DataTypes#storeForm});
 * {@link RowInput} reads it back.
 */
public class RowOutput {

	private final ByteArrayOutputStream bytes;
	private final DataOutputStream out;

	/**
	 * Creates a stream that writes to a byte array (see {@link #toByteArray}).
	 */
	public RowOutput() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/**
	 * Returns the bytes written so far.
	 */
	public byte[] toByteArray() {
		return bytes.toByteArray();
	}

	/**
	 * Returns the key of an object for this stream: the number of bytes its row type and values
	 * take when written here.
	 */
	public int keyOf(StoredObject o) {
		RowOutput counter = new RowOutput();
		counter.writeInt(o.getRowType());
		counter.writeValues(o.getValues(), o.getTable());
		return counter.out.size();
	}

	public void writeInt(int i) {
		try {
			out.writeInt(i);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the values of a row, one for each value type of the table.
	 */
	public void writeValues(Object[] values, DataTable table) {
		int[] types = table.getValueTypes();
		try {
			for (int i = 0; i < types.length; i++) {
				writeValue(values[i], types[i]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writeValue(Object v, int sqlType) throws IOException {
		if (v == null) {
			out.writeByte(0);
			return;
		}
		out.writeByte(1);
		switch (DataTypes.storeForm(sqlType)) {
			case DataTypes.STORE_INT:
				out.writeInt(v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim()));
				break;
			case DataTypes.STORE_LONG:
				out.writeLong(v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()));
				break;
			case DataTypes.STORE_DOUBLE:
				out.writeDouble(v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim()));
				break;
			case DataTypes.STORE_DECIMAL:
				writeString(v instanceof BigDecimal ? v.toString() : new BigDecimal(v.toString().trim()).toString());
				break;
			case DataTypes.STORE_BOOLEAN:
				out.writeByte((v instanceof Boolean ? ((Boolean) v).booleanValue() : Boolean.parseBoolean(v.toString().trim())) ? 1 : 0);
				break;
			case DataTypes.STORE_DATE:
			case DataTypes.STORE_TIME:
			case DataTypes.STORE_TIMESTAMP:
				out.writeLong(((java.util.Date) v).getTime());
				break;
			case DataTypes.STORE_BINARY:
				byte[] b = (byte[]) v;
				out.writeInt(b.length);
				out.write(b);
				break;
			default:
				writeString(v.toString());
				break;
		}
	}

	private void writeString(String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
