package com.obvivio.cloud.adapter.sforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.Test;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.DriverTestBase;

import stubs.salesforce.SalesforceStub;

/**
 * Salesforce reports as procedures against the stand-in: listing, running without and with
 * parameters, option labels, and the answers that are not CSV.
 */
public class ReportsTest extends DriverTestBase {

	@Test
	public void listAndRunReports() throws Exception {
		SalesforceStub.calls.clear();
		String out = run(properties(""), "!procedures", "CALL \"Open Opportunities\"()",
				"CALL \"Accounts by Industry\"('High Tech')");
		assertTrue(out, out.contains("PROCEDURE_NAME\nAccounts by Industry\nOpen Opportunities\n(2 rows)"));
		assertTrue(out, out.contains("Name | Account Name | Stage | Amount | Close Date\n"
				+ "Acme Service Contract | Acme Corporation | Negotiation/Review | 75000.5 | 2024-06-30\n"
				+ "Globex Cloud Migration | Globex | Proposal/Price Quote | 1200000.0 | 2024-09-15\n"
				+ "Acme West Expansion | Acme West | Prospecting |  | 2024-12-31\n(3 rows)"));
		assertTrue(out, out.contains("Account Name | Industry | Employees | Billing City\n"
				+ "Globex | Technology | 5000 | Springfield\nInitech | Technology | 300 | Austin\n(2 rows)"));
		// the option's value is sent for its label, after the report page was read and posted once
		assertTrue(SalesforceStub.calls.toString(), SalesforceStub.calls.toString().matches(".*GET /00O\\w+, POST /00O\\w+, "
				+ "POST /00O\\w+\\?export=1&enc=UTF-8&xf=csv&Industry=Technology.*"));
	}

	@Test
	public void optionLabels() throws Exception {
		String out = run(properties(""), "CALL \"Accounts by Industry\"('Technology')",
				"CALL \"Accounts by Industry\"()");
		// a value that is no option's label is refused; no value runs the default
		assertTrue(out, out.contains("ERROR [22023] (0) Invalid value for parameter Industry: Technology"));
		assertTrue(out, out.contains("Account Name | Industry | Employees | Billing City\nAcme Corporation | Energy | 1200 | Houston\n"
				+ "Acme West | Energy | 150 | Denver\n(2 rows)"));
	}

	@Test
	public void answersThatAreNotCsv() throws Exception {
		FaultTranslator faults = new FaultTranslator(Logger.getLogger("test"));
		ReportDefinition report = new ReportDefinition("Open Opportunities", "/00O0A0000000002", false);
		try {
			new GetReportRequest(report, faults).readStream(new ByteArrayInputStream(
					"<html><body>An internal server error has occurred</body></html>".getBytes(StandardCharsets.UTF_8)));
			fail();
		} catch (AdapterException e) {
			assertEquals("HY000 55 General error", e.getSqlState() + " " + e.getVendorCode() + " " + e.getMessage());
		}
		// a session the server does not know: the stand-in answers its login page
		SforceSettings settings = new SforceSettings(properties(""));
		PartnerClient client = new PartnerClient(Logger.getLogger("test"), faults, settings);
		client.sessionId = "00D0A0000000001!expired";
		try {
			client.execute(new GetReportRequest(report, faults), settings);
			fail();
		} catch (AdapterException e) {
			assertEquals("28000 The session is not logged in", e.getSqlState() + " " + e.getMessage());
		}
	}
}
