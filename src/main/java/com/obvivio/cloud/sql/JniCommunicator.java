package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AdapterLogger;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.rowio.RowReader;
import com.obvivio.cloud.sql.rowio.RowWriter;

import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JniCommunicator takes request buffers for the driver and returns the reply
 * buffers.
 */
public class JniCommunicator {

	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	private final Logger logger;
	private final AdapterLogger errorFactory;
	private final String driverName;

	/**
	 * Each reply is written starting from the array that held the previous reply, and the field is
	 * then replaced by the bytes the writer produced.
	 */
	private byte[] replyBuffer = new byte[4096];

	/**
	 * This one shared static array is returned on every failure, so callers must not modify it.
	 * Its first four bytes hold its own length, 37, in the same big-endian form that extractInt
	 * reads.
	 */
	private final static byte[] errorReply = new byte[37];
	static {
		// This is a canned error reply that is returned if the request is
		// invalid or an exception is thrown while reading/writing the request
		// or reply buffers.
		errorReply[3] = 0x25; // reply buffer length is 37 bytes
		errorReply[7] = DriverRequest.ERROR;
		errorReply[19] = 5; // error message length
		errorReply[20] = 65; // "A"
		errorReply[21] = 66; // "B"
		errorReply[22] = 79; // "O"
		errorReply[23] = 82; // "R"
		errorReply[24] = 84; // "T"
	}

	private static final int HEADER_LENGTH = 16;
	// used only to read and write timestamp objects
	private GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Construct a JniCommunicator
	 * 
	 * @param driverName
	 *            selects the logger used by this communicator
	 * @param dummy
	 *            is validated together with the driver name
	 */
	public JniCommunicator(String driverName, String dummy) {

		Session.validate(dummy, driverName);

		this.driverName = driverName;

		String suffix = Session.driverSuffix(driverName);

		logger = Logger.getLogger("com.obvivio.cloud.drivercommunication." //$NON-NLS-1$
				+ suffix);
		errorFactory = new AdapterLogger(logger);
	}

	/**
	 * Execute a driver request.
	 * 
	 * @param request
	 *            is a byte array.
	 * @return a byte array containing the reply, or the canned error reply if
	 *         the request could not be processed.
	 */
	public byte[] execute(byte[] request) {

		if (request.length < HEADER_LENGTH) {
			return abort("Invalid request buffer length");
		}

		// Get the packet length from the first 4 bytes of the buffer.

		int requestLength = extractInt(request, 0);
		// The declared length must cover at least the header and must not exceed the array. Any
		// bytes past the declared length are ignored.
		if (requestLength < HEADER_LENGTH || requestLength > request.length)
			return abort("Invalid request buffer length");

		if (logger.isLoggable(Level.FINEST)) {
			logBytes(request, true);
		}

		// Dispatch the request

		try {
			// The inner catch turns any failure in reading, routing or handling into an error
			// reply object. The outer catch is reached only when writing that error reply fails,
			// and then the canned reply is returned.
			try {
				// read the request from the byte buffer
				RowReader rin = new RowReader(request, 4, requestLength - 4,
						calendar);
				DriverRequest requestObject = new DriverRequest(rin);

				DriverRequest replyObject;

				// Type 17 creates a connection directly; every other request is routed by group
				// and code.
				if (requestObject.type == DriverRequest.CONNECT)
					replyObject = connect(requestObject);
				else {
					// route the request to the correct node which handles it
					replyObject = RequestRouter.route(requestObject.group,
							requestObject.code).handle(requestObject);
				}

				RowWriter rout = new RowWriter(replyBuffer, calendar);
				replyObject.write(rout);
				replyBuffer = rout.toBytes();

			} catch (Throwable ex) {
				DriverRequest replyObject = new DriverRequest(ex, null);
				RowWriter rout = new RowWriter(replyBuffer, calendar);
				replyObject.write(rout);
				replyBuffer = rout.toBytes();
			}

		} catch (Throwable e) {
			// If an error occurs either reading the request or writing the
			// reply, return the canned error reply.

			return abort(e.getMessage());
		}

		if (logger.isLoggable(Level.FINEST)) {
			logBytes(replyBuffer, false);
		}
		return replyBuffer;
	}

	private final byte[] abort(String error) {

		logger.config("Communication error with driver: " + error);
		if (logger.isLoggable(Level.FINEST)) {
			logBytes(errorReply, false);
		}
		// This is logged at config level, so the reason is recorded even when the byte dump is
		// disabled.
		return errorReply;
	}

	/**
	 * Create a new connection.
	 */
	private final DriverRequest connect(DriverRequest request)
			throws AdapterException {

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("TimeZone: " + calendar.getTimeZone());
		}

		return Session.connect(logger, errorFactory, request);
	}

	/**
	 * Big-endian 32-bit read. For example, the bytes 00 00 00 25 give 37. Masking with 0xFF stops
	 * negative bytes from sign-extending into the higher bits. The caller must ensure that
	 * offset+3 is within the array.
	 */
	static int extractInt(byte[] array, int offset) {
		return ((((array[offset++]) & 0xFF) << 24)
				| (((array[offset++]) & 0xFF) << 16)
				| (((array[offset++]) & 0xFF) << 8) | ((array[offset]) & 0xFF));
	}

	/**
	 * Logs the buffer as a hex dump followed by an ASCII column, 32 bytes per
	 * line.
	 * 
	 * @param data
	 *            is the byte array to log
	 * @param isRequest
	 *            is true if the bytes comprise a request or false if it is a
	 *            reply
	 */
	final void logBytes(byte[] data, boolean isRequest) {

		StringBuilder sb = new StringBuilder();

		int length = extractInt(data, 0);
		int operation = extractInt(data, 4);
		// An out-of-range operation falls back to NAMES[0], so the name lookup below cannot throw.
		if (operation < 0 || operation >= DriverRequest.NAMES.length) {
			operation = 0;
		}
		int startPos = Integer.MAX_VALUE; // bytes to start zero'ing at
		int stopPos = Integer.MAX_VALUE; // bytes to zero out before this
											// position

		if (operation == DriverRequest.CONNECT && isRequest) {
			// a connect request: blank out its length-prefixed block at
			// offset 20 in the log
			startPos = 20;
			// For operation 17, the block at offset 20 is logged as zeros: its 4-byte length
			// prefix plus that many bytes. For example, a prefix of 8 blanks bytes 20 to 31.
			stopPos = startPos + extractInt(data, startPos) + 4;
		}

		int ix = 0;
		sb.append(DriverRequest.NAMES[operation]);
		sb.append(" "); //$NON-NLS-1$
		sb.append(isRequest ? " request: " : " reply: "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(length);
		sb.append(" bytes\r\n"); //$NON-NLS-1$
		do {
			// Furnish the byte nibbles
			for (int i = ix; i < ix + 32; i++) {

				if (i < length) {

					byte currByte = 0;
					// Bytes in the blanked range are shown as 00 and '.', but the buffer itself is
					// left unchanged.
					if (i < startPos || i >= stopPos) {
						currByte = data[i];
					}
					sb.append(byteToHex(currByte));
				} else {
					// pad past the end of the buffer
					sb.append("  "); //$NON-NLS-1$

				}
				sb.append(' ');
			}

			// Append a few blanks
			sb.append("        "); //$NON-NLS-1$

			// Append the ASCII bytes
			for (int i = ix; i < ix + 32; i++) {
				if (i < length) {

					byte currByte = 0;
					if (i < startPos || i >= stopPos) {
						currByte = data[i];
					}
					sb.append(byteToASCII(currByte));
				} else {
					sb.append(' ');
				}
			}
			sb.append("\r\n"); //$NON-NLS-1$
			ix += 32;
		} while (ix <= length);
		sb.append("\r\n"); //$NON-NLS-1$
		logger.finest(sb.toString());
	}

	static char HEX_DIGITS[] = new char[] { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Convert one byte into a two character hex pair.
	 */
	static char[] byteToHex(byte b) {
		// Shifting and then masking keeps negative bytes in range. For example, (byte)0xAB, which
		// is -85, gives 'A' and 'B'.
		return new char[] { HEX_DIGITS[(b >> 4) & 0xF], HEX_DIGITS[b & 0xF] };
	}

	/**
	 * Convert one byte into its ASCII equivalent
	 */
	static char byteToASCII(byte b) {
		// Only printable ASCII from 32 to 126 is shown as itself. Negative bytes (0x80 and up) and
		// control bytes become '.'.
		if (b > 31 && b < 127)
			return (char) b;
		return '.';
	}
}
