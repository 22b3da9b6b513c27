/*
 * Sends JniCommunicator.execute request buffers that are too short or declare a bad length, and
 * checks that each reply is the fixed abort reply.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * JniCommunicator answers request buffers that cannot hold a request with the canned 37-byte
 * ABORT reply.
 */
public class JniCommunicatorTest {

	private final JniCommunicator communicator = new JniCommunicator("DriverShell", "DriverShell");

	/**
	 * The reply is 37 bytes. Its first int repeats that size, the next is ERROR, and the int at 16
	 * is the 5-byte length of the "ABORT" text at offset 20.
	 */
	private static void assertAbort(byte[] reply) {
		ByteBuffer b = ByteBuffer.wrap(reply);
		assertEquals(37, reply.length);
		assertEquals(37, b.getInt(0));
		assertEquals(DriverRequest.ERROR, b.getInt(4));
		assertEquals(5, b.getInt(16));
		assertEquals("ABORT", new String(reply, 20, 5, StandardCharsets.UTF_8));
	}

	/**
	 * The buffer holds a declared length, then EXECUTE; the rest stays zero.
	 */
	private static byte[] request(int size, int declaredLength) {
		return ByteBuffer.allocate(size).putInt(declaredLength).putInt(DriverRequest.EXECUTE).array();
	}

	@Test
	public void bufferShorterThanHeaderIsAborted() {
		assertAbort(communicator.execute(new byte[0]));
	}

	@Test
	public void declaredLengthOutOfRangeIsAborted() {
		// Declared lengths of 15 and 21 fall on either side of the 20 bytes actually present; both
		// are refused.
		assertAbort(communicator.execute(request(20, 15)));
		assertAbort(communicator.execute(request(20, 21)));
	}
}
