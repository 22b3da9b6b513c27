package com.obvivio.cloud.sql;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.driver.DriverShell;
import stubs.salesforce.SalesforceStub;

/**
 * Starts the Salesforce stand-in on 127.0.0.1 for a test class, and runs lines through the
 * driver stand-in shell as a user would.
 */
public abstract class DriverTestBase {

	protected static int port;

	@BeforeClass
	public static void startStandIn() throws Exception {
		port = SalesforceStub.start(0);
	}

	@AfterClass
	public static void stopStandIn() {
		SalesforceStub.stop();
	}

	/** Connection properties for the stand-in's user, with a new empty SchemaMap directory. */
	protected static String properties(String extra) throws Exception {
		return properties(Files.createTempDirectory("schemamap").toFile(), extra);
	}

	protected static String properties(File schemaMap, String extra) {
		return "User=stub.user@example.com;Password=stubpass;LoginURL=http://127.0.0.1:" + port
				+ "/services/Soap/u/28.0;SchemaMap=" + schemaMap.getPath() + extra;
	}

	/** Runs the lines; returns the SOQL queries the stand-in answered, then the printed text. */
	protected static List<String> queries(String properties, String... lines) throws Exception {
		SalesforceStub.calls.clear();
		String out = run(properties, lines);
		List<String> queries = new ArrayList<>();
		for (String call : SalesforceStub.calls) {
			if (call.startsWith("query")) {
				queries.add(call);
			}
		}
		queries.add(out);
		return queries;
	}

	/** Connects, runs each line as the shell does, disconnects; returns what the shell printed. */
	protected static String run(String properties, String... lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, "UTF-8");
		DriverShell shell = new DriverShell(new JniCommunicator("DriverShell", "DriverShell"), out);
		if (shell.connect(properties)) {
			for (String line : lines) {
				shell.run(line);
			}
			shell.disconnect();
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
