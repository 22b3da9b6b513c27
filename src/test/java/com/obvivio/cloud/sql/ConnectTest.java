/*
 * Drives the driver protocol directly through a JniCommunicator, building each request frame by
 * hand with ByteBuffer and reading reply frames at fixed offsets. A frame starts with a 16-byte
 * header of four big-endian ints: the total length, the request type, the connection id and a
 * zero, with the body at offset 16. CONNECT returns the new id at offset 8, and DISCONNECT names
 * it in the same slot. The last test hooks the drivershell logger at FINEST to check that the dump
 * of a CONNECT request shows the property block only as zeros and dots.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import stubs.salesforce.SalesforceStub;

/**
 * CONNECT and DISCONNECT through the driver protocol against the Salesforce stand-in: the
 * connection line, the login failure, an unknown connection, and the FINEST dump that hides the
 * connection properties.
 */
public class ConnectTest extends DriverTestBase {

	private final JniCommunicator communicator = new JniCommunicator("DriverShell", "DriverShell");

	/**
	 * The length written first counts the header too, so a request with an empty body is 16 bytes
	 * long.
	 */
	private ByteBuffer send(int type, int group, byte[] body) {
		ByteBuffer request = ByteBuffer.allocate(16 + body.length);
		request.putInt(16 + body.length).putInt(type).putInt(group).putInt(0).put(body);
		return ByteBuffer.wrap(communicator.execute(request.array()));
	}

	private ByteBuffer connect(String properties) {
		byte[] p = properties.getBytes(StandardCharsets.UTF_8);
		// The CONNECT body is the protocol version 1, then the properties as an int32 byte count
		// and their UTF-8 bytes.
		return send(DriverRequest.CONNECT, 0, ByteBuffer.allocate(8 + p.length).putInt(1).putInt(p.length).put(p).array());
	}

	/**
	 * Reads an int32 byte count and that many UTF-8 bytes from the buffer's position, leaving the
	 * position just past them; ByteBuffer reads big-endian by default, as the frames are written.
	 */
	private static String string(ByteBuffer b) {
		byte[] bytes = new byte[b.getInt()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** The message and SQLSTATE of an ERROR reply. */
	private static String error(ByteBuffer reply) {
		assertEquals(DriverRequest.ERROR, reply.getInt(4));
		reply.position(16);
		// An ERROR body holds two such strings, the message and then the SQLSTATE, so the order of
		// the two calls matters.
		return string(reply) + " [" + string(reply) + "]";
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		SalesforceStub.calls.clear();
		ByteBuffer reply = connect(properties(""));
		assertEquals(DriverRequest.CONNECT, reply.getInt(4));
		// The id from the CONNECT reply is the one DISCONNECT must send in the header's third int.
		int id = reply.getInt(8);
		assertTrue(id > 0);
		reply.position(16);
		assertTrue(string(reply).matches("http://127\\.0\\.0\\.1:" + port + "/services/Soap/u/28\\.0/00D\\w+ API 28\\.0"));
		assertEquals("login stub.user@example.com", SalesforceStub.calls.get(0));

		reply = send(DriverRequest.DISCONNECT, id, new byte[0]);
		assertEquals(DriverRequest.RESULT, reply.getInt(4));
		assertEquals(id, reply.getInt(8));
		// DISCONNECT answers a RESULT for the same connection whose body starts with a column
		// count.
		assertEquals(0, reply.getInt(16)); // no columns
	}

	@Test
	public void wrongPasswordAndUnknownConnection() throws Exception {
		String printed = run(properties("").replace("Password=stubpass", "Password=wrong"), "SELECT Id FROM Account");
		assertEquals("ERROR [28000] (0) INVALID_LOGIN: Invalid username or password, or user locked out.", printed.trim());

		// 987654 is an id that CONNECT never returned, so the request is answered with an ERROR
		// frame carrying SQLSTATE 08003.
		assertEquals("Connection 987654 does not exist [08003]", error(send(DriverRequest.PROCEDURES, 987654, new byte[0])));
	}

	@Test
	public void finestDumpHidesConnectProperties() throws Exception {
		Logger logger = Logger.getLogger("com.obvivio.cloud.drivercommunication.drivershell");
		List<String> dumps = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				dumps.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.addHandler(handler);
		logger.setLevel(Level.FINEST);
		try {
			ByteBuffer reply = connect(properties(""));
			send(DriverRequest.DISCONNECT, reply.getInt(8), new byte[0]);
		} finally {
			// A null level makes the logger follow its parent again; removing the handler stops
			// later tests from adding to dumps.
			logger.setLevel(null);
			logger.removeHandler(handler);
		}
		String all = String.join("\n", dumps);
		// The password is checked both as text and as the hex of its bytes, since dump lines print
		// bytes in hex.
		assertFalse(all.contains("stubpass"));
		assertFalse(all.contains("73 74 75 62 70 61 73 73")); // "stubpass" in hex
		String request = dumps.stream().filter(s -> s.startsWith("CONNECT  request: ")).findFirst().get();
		// header, protocol version 1 at offset 16, then the property block (length and text) as zeros
		String first = request.split("\r\n")[1];
		// Each dump line covers 32 bytes: the 16-byte header, the 4-byte version and 12 zero
		// bytes, which is why the text column is 32 dots.
		assertTrue(first, first.matches("00 00 00 \\p{XDigit}{2} 00 00 00 11 00 00 00 00 00 00 00 00 00 00 00 01( 00){12} +\\.{32}"));
		// the reply shows its connection line
		assertTrue(all.matches("(?s).*CONNECT  reply: .*http://127\\.0.*"));
		assertTrue(all.contains("RESULT  reply: "));
	}
}
