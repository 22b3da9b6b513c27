/*
 * Runs the generated partner client's main in a child JVM against the stub's WSDL URL. It then
 * counts the printed lines and the calls the stub logged.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sforce.soap.partner.Soap_Soap_Client;

import stubs.salesforce.SalesforceStub;

/**
 * Soap_Soap_Client against the stand-in's WSDL: every operation of the port is called once and
 * answered (main ends with System.exit, so it runs in its own JVM).
 */
public class SoapSoapClientTest extends DriverTestBase {

	@Test
	public void allOperationsAnswered() throws Exception {
		SalesforceStub.calls.clear();
		// Starts the child with the test's own java and classpath, and throws its stderr away.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				Soap_Soap_Client.class.getName(), "http://127.0.0.1:" + port + "/services/Soap/u?wsdl")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Reading stdout to its end before waiting keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		// exitValue throws if the child is still running after the 60-second wait.
		assertEquals(out, 0, p.exitValue());
		String[] lines = out.split("\\R");
		// 34 operations are invoked once each. 33 fail on the session id and 1 is the failed
		// login; each yields one expected-exception or result line.
		assertEquals(34, Arrays.stream(lines).filter(l -> l.startsWith("Invoking ")).count());
		assertEquals(34, Arrays.stream(lines).filter(l -> l.startsWith("Expected exception: ") || l.contains(".result=")).count());
		assertEquals(33, Arrays.stream(lines).filter(l -> l.endsWith("UnexpectedErrorFault: INVALID_SESSION_ID: Invalid session id in the SessionHeader")).count());
		assertEquals(1, Arrays.stream(lines).filter(l -> l.startsWith("com.sforce.soap.partner.LoginFault: INVALID_LOGIN")).count());
		assertEquals(34, SalesforceStub.calls.size());
	}
}
