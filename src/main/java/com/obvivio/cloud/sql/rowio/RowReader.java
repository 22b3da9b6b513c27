package com.obvivio.cloud.sql.rowio;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reads the values of a driver request from a byte array: big-endian integers, strings as an
 * int32 byte count (-1 for null) and UTF-8 bytes, typed values as their java.sql.Types code and
 * the value.
 */
public class RowReader {

	private final byte[] buffer;
	private int position;
	private final int end;
	private final GregorianCalendar calendar;

	/**
	 * Reads length bytes of buffer from offset on.
	 */
	public RowReader(byte[] buffer, int offset, int length, GregorianCalendar calendar) {
		this.buffer = buffer;
		this.position = offset;
		this.end = offset + length;
		this.calendar = calendar;
	}

	private int take(int count) throws AdapterException {
		if (count < 0 || position + count > end) {
			throw ErrorCodes.error(303);
		}
		int start = position;
		position += count;
		return start;
	}

	public int readInt() throws AdapterException {
		int p = take(4);
		return ((buffer[p] & 0xFF) << 24) | ((buffer[p + 1] & 0xFF) << 16)
				| ((buffer[p + 2] & 0xFF) << 8) | (buffer[p + 3] & 0xFF);
	}

	public long readLong() throws AdapterException {
		long high = readInt();
		return (high << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public double readDouble() throws AdapterException {
		return Double.longBitsToDouble(readLong());
	}

	public boolean readBoolean() throws AdapterException {
		return buffer[take(1)] != 0;
	}

	/**
	 * Reads a string; a byte count of -1 gives null.
	 */
	public String readString() throws AdapterException {
		int length = readInt();
		if (length == -1) {
			return null;
		}
		int p = take(length);
		return new String(buffer, p, length, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the value of a typed value whose Types code has already been read. Dates and times
	 * are milliseconds, read through the calendar; a DATE keeps only its day.
	 */
	public Object readValue(int sqlType) throws AdapterException {
		switch (sqlType) {
		case Types.NULL:
			return null;
		case Types.INTEGER:
		case Types.SMALLINT:
			return Integer.valueOf(readInt());
		case Types.BIGINT:
			return Long.valueOf(readLong());
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return Double.valueOf(readDouble());
		case Types.BOOLEAN:
		case Types.BIT:
			return Boolean.valueOf(readBoolean());
		case Types.DATE:
			calendar.setTimeInMillis(readLong());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return new java.sql.Date(calendar.getTimeInMillis());
		case Types.TIME:
			calendar.setTimeInMillis(readLong());
			return new java.sql.Time(calendar.getTimeInMillis());
		case Types.TIMESTAMP:
			calendar.setTimeInMillis(readLong());
			return new java.sql.Timestamp(calendar.getTimeInMillis());
		case Types.DECIMAL:
		case Types.NUMERIC: {
			String s = readString();
			return s == null ? null : new java.math.BigDecimal(s);
		}
		default:
			return readString();
		}
	}
}
