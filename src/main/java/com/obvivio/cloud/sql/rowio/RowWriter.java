package com.obvivio.cloud.sql.rowio;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Writes a driver reply into a byte array that grows as needed, in the encoding RowReader reads.
 * The first four bytes are kept for the total length, which toBytes fills in.
 */
public class RowWriter {

	private byte[] buffer;
	private int position = 4;
	private final GregorianCalendar calendar;

	/**
	 * Starts writing into the given array; a larger one replaces it when it is full.
	 */
	public RowWriter(byte[] buffer, GregorianCalendar calendar) {
		this.buffer = buffer;
		this.calendar = calendar;
	}

	private void ensure(int count) {
		if (position + count > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + count));
		}
	}

	public void writeInt(int value) {
		ensure(4);
		putInt(position, value);
		position += 4;
	}

	private void putInt(int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	public void writeLong(long value) {
		writeInt((int) (value >>> 32));
		writeInt((int) value);
	}

	public void writeDouble(double value) {
		writeLong(Double.doubleToLongBits(value));
	}

	public void writeBoolean(boolean value) {
		ensure(1);
		buffer[position++] = (byte) (value ? 1 : 0);
	}

	/**
	 * Writes a string as its UTF-8 byte count and bytes; null as the count -1.
	 */
	public void writeString(String value) {
		if (value == null) {
			writeInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		ensure(bytes.length);
		System.arraycopy(bytes, 0, buffer, position, bytes.length);
		position += bytes.length;
	}

	/**
	 * Writes a typed value: the Types code, then the value in that type's form. A null value is
	 * written as type NULL. Dates and times are milliseconds taken through the calendar; a DATE
	 * keeps only its day.
	 */
	public void writeValue(int sqlType, Object value) {
		if (value == null) {
			writeInt(Types.NULL);
			return;
		}
		writeInt(sqlType);
		switch (sqlType) {
		case Types.NULL:
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
			writeInt(((Number) value).intValue());
			break;
		case Types.BIGINT:
			writeLong(((Number) value).longValue());
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			writeDouble(((Number) value).doubleValue());
			break;
		case Types.BOOLEAN:
		case Types.BIT:
			writeBoolean(value instanceof Boolean ? ((Boolean) value).booleanValue()
					: ((Number) value).intValue() != 0);
			break;
		case Types.DATE:
			calendar.setTime((java.util.Date) value);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			writeLong(calendar.getTimeInMillis());
			break;
		case Types.TIME:
		case Types.TIMESTAMP:
			calendar.setTime((java.util.Date) value);
			writeLong(calendar.getTimeInMillis());
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			writeString(value instanceof java.math.BigDecimal
					? ((java.math.BigDecimal) value).toPlainString() : value.toString());
			break;
		default:
			writeString(value.toString());
		}
	}

	/**
	 * Returns exactly the bytes written, with their total length in the first four bytes.
	 */
	public byte[] toBytes() {
		ensure(0);
		putInt(0, position);
		return Arrays.copyOf(buffer, position);
	}
}
