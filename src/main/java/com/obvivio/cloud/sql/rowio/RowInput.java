package com.obvivio.cloud.sql.rowio;

import com.obvivio.cloud.sql.DataTypes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * A plain binary stream from which one stored row of a local table is read back from its bytes,
 * in the format that {@link RowOutput} writes. The row id is not part of the bytes: it is the id
 * the row is stored under, given to the stream.
 */
public class RowInput {

	private final int id;
	private final DataInputStream in;

	/**
	 * Creates a stream over the bytes of the row stored under the given id.
	 */
	public RowInput(int id, byte[] data) {
		this.id = id;
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Returns the id the row is stored under.
	 */
	public int readId() throws IOException {
		return id;
	}

	/**
	 * Reads the row type.
	 */
	public int readRowType() throws IOException {
		return in.readInt();
	}

	/**
	 * Reads one value for each type (java.sql.Types codes), in the class of its storage form.
	 */
	public Object[] readValues(int[] types) throws IOException {
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			values[i] = readValue(types[i]);
		}
		return values;
	}

	private Object readValue(int sqlType) throws IOException {
		if (in.readByte() == 0) {
			return null;
		}
		switch (DataTypes.storeForm(sqlType)) {
			case DataTypes.STORE_INT:
				return Integer.valueOf(in.readInt());
			case DataTypes.STORE_LONG:
				return Long.valueOf(in.readLong());
			case DataTypes.STORE_DOUBLE:
				return Double.valueOf(in.readDouble());
			case DataTypes.STORE_DECIMAL:
				return new BigDecimal(readString());
			case DataTypes.STORE_BOOLEAN:
				return Boolean.valueOf(in.readByte() != 0);
			case DataTypes.STORE_DATE:
				return new java.sql.Date(in.readLong());
			case DataTypes.STORE_TIME:
				return new java.sql.Time(in.readLong());
			case DataTypes.STORE_TIMESTAMP:
				return new java.sql.Timestamp(in.readLong());
			case DataTypes.STORE_BINARY:
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			default:
				return readString();
		}
	}

	private String readString() throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
