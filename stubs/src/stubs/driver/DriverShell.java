/*
 * Stand-in for the native driver (the host that loads this back end): a command-line shell that does
 * the host's part of the driver protocol. It is not part of the product.
 *
 * Usage: DriverShell "User=...;Password=...;LoginURL=http://127.0.0.1:<port>/services/Soap/u/<version>"
 * It creates JniCommunicator, sends CONNECT, then one EXECUTE for each SQL line of standard input
 * ("!schemas", "!schemas public" and "!procedures" send those requests instead), prints each reply,
 * and sends DISCONNECT at the end of input. "?" markers are bound to values given after the SQL as
 * "-- params: v1, v2" (numbers as INTEGER or DOUBLE, anything else as VARCHAR).
 */
package stubs.driver;

import com.obvivio.cloud.sql.JniCommunicator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class DriverShell {

	static final int ERROR = 2, EXECUTE = 3, RESULT = 4, SCHEMAS = 5, PROCEDURES = 6, DISCONNECT = 8, CONNECT = 17;

	private final JniCommunicator communicator;
	private final PrintStream out;
	private int connection;

	public DriverShell(JniCommunicator communicator, PrintStream out) {
		this.communicator = communicator;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		DriverShell shell = new DriverShell(new JniCommunicator("DriverShell", "DriverShell"), System.out);
		if (!shell.connect(args.length > 0 ? args[0] : "")) {
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				shell.run(line.trim());
			}
		}
		shell.disconnect();
	}

	/** Sends DISCONNECT for the connection. */
	public void disconnect() {
		request(DISCONNECT, new byte[0]);
	}

	/** Sends CONNECT and keeps the connection id of the reply; false on an error reply. */
	public boolean connect(String properties) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		data.writeInt(1);
		writeString(data, properties);
		ByteBuffer reply = send(CONNECT, 0, body.toByteArray());
		if (reply.getInt(4) == CONNECT) {
			connection = reply.getInt(8);
			reply.position(16);
			out.println("connected: " + readString(reply));
			return true;
		}
		print(reply);
		return false;
	}

	/** Runs one line of input: a shell command or an SQL statement. */
	public void run(String line) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		if (line.startsWith("!schemas")) {
			data.writeInt(line.endsWith("public") ? 1 : 0);
			request(SCHEMAS, body.toByteArray());
		} else if (line.equals("!procedures")) {
			request(PROCEDURES, body.toByteArray());
		} else {
			List<String> params = new ArrayList<>();
			int marker = line.indexOf("-- params:");
			if (marker >= 0) {
				for (String value : line.substring(marker + 10).split(",")) {
					params.add(value.trim());
				}
				line = line.substring(0, marker).trim();
			}
			writeString(data, line);
			data.writeInt(params.size());
			for (String value : params) {
				if (value.matches("-?\\d+")) {
					data.writeInt(Types.INTEGER);
					data.writeInt(Integer.parseInt(value));
				} else if (value.matches("-?\\d*\\.\\d+")) {
					data.writeInt(Types.DOUBLE);
					data.writeDouble(Double.parseDouble(value));
				} else {
					data.writeInt(Types.VARCHAR);
					writeString(data, value);
				}
			}
			request(EXECUTE, body.toByteArray());
		}
	}

	void request(int type, byte[] body) {
		print(send(type, connection, body));
	}

	private ByteBuffer send(int type, int group, byte[] body) {
		ByteBuffer request = ByteBuffer.allocate(16 + body.length);
		request.putInt(16 + body.length).putInt(type).putInt(group).putInt(0).put(body);
		return ByteBuffer.wrap(communicator.execute(request.array()));
	}

	/** Prints a RESULT or ERROR reply. */
	void print(ByteBuffer reply) {
		int type = reply.getInt(4);
		reply.position(16);
		if (type == ERROR) {
			String message = readString(reply);
			String sqlState = readString(reply);
			out.println("ERROR [" + sqlState + "] (" + reply.getInt() + ") " + message);
			return;
		}
		if (type != RESULT) {
			out.println("reply of type " + type);
			return;
		}
		int columns = reply.getInt();
		StringBuilder header = new StringBuilder();
		for (int i = 0; i < columns; i++) {
			String name = readString(reply);
			reply.getInt();
			header.append(i == 0 ? "" : " | ").append(name);
		}
		if (columns > 0) {
			out.println(header);
		}
		int rows = reply.getInt();
		for (int r = 0; r < rows; r++) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns; i++) {
				row.append(i == 0 ? "" : " | ").append(readValue(reply));
			}
			out.println(row);
		}
		long updateCount = reply.getLong();
		if (updateCount >= 0) {
			out.println("update count: " + updateCount);
		} else if (columns > 0) {
			out.println("(" + rows + " rows)");
		}
		int warnings = reply.getInt();
		for (int i = 0; i < warnings; i++) {
			out.println("warning: " + readString(reply));
		}
	}

	private static Object readValue(ByteBuffer buffer) {
		int type = buffer.getInt();
		switch (type) {
		case Types.NULL:
			return null;
		case Types.INTEGER:
		case Types.SMALLINT:
			return buffer.getInt();
		case Types.BIGINT:
			return buffer.getLong();
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return buffer.getDouble();
		case Types.BOOLEAN:
		case Types.BIT:
			return buffer.get() != 0;
		case Types.DATE:
			return new java.sql.Date(buffer.getLong());
		case Types.TIME:
			return new java.sql.Time(buffer.getLong());
		case Types.TIMESTAMP:
			return new java.sql.Timestamp(buffer.getLong());
		default:
			return readString(buffer);
		}
	}

	private static String readString(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeString(DataOutputStream data, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		data.writeInt(bytes.length);
		data.write(bytes);
	}
}
