package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import stubs.salesforce.SalesforceStub;

/**
 * SELECT on one table through the driver shell against the Salesforce stand-in: WHERE and
 * ORDER BY pushed down as SOQL, conditions SOQL cannot take applied locally, IN (SELECT ...),
 * paging with queryMore, and the error replies.
 */
public class SelectTest extends DriverTestBase {

	@Test
	public void selectWithParameterPushesWhereAndOrderBy() throws Exception {
		List<String> q = queries(properties(""),
				"SELECT Id, Name FROM Account WHERE Industry = ? ORDER BY Name DESC -- params: Technology");
		assertTrue(q.get(1), q.get(1).contains("Id | Name\n0010A0000000004QAA | Initech\n"
				+ "0010A0000000003QAA | Globex\n(2 rows)\n"));
		assertEquals("query SELECT Id, Name, Industry FROM Account WHERE Industry = 'Technology'"
				+ " ORDER BY Name DESC", q.get(0));
	}

	@Test
	public void conditionsSOQLCannotTakeAreAppliedLocally() throws Exception {
		String props = properties("");
		// two columns compared: only the other half of the AND reaches SOQL
		List<String> q = queries(props, "SELECT Name FROM Account WHERE Industry <> 'Energy' AND Name > BillingCity");
		assertTrue(q.get(1), q.get(1).contains("Name\nInitech\nUmbrella Health\nStark Farms\n(3 rows)"));
		assertEquals("query SELECT Id, Name, BillingCity, Industry FROM Account WHERE Industry != 'Energy'", q.get(0));
		// text compares ignoring case in SOQL and in the local check of the pushed condition
		q = queries(props, "SELECT Name FROM Account WHERE Industry = 'technology' ORDER BY Name");
		assertTrue(q.get(1), q.get(1).contains("Name\nGlobex\nInitech\n(2 rows)"));
		// an OR with a local half is not pushed at all
		q = queries(props, "SELECT Name FROM Account WHERE Name > BillingCity OR NumberOfEmployees = 150");
		assertTrue(q.get(1), q.get(1).contains("Name\nAcme West\nInitech\nUmbrella Health\nStark Farms\n(4 rows)"));
		assertEquals("query SELECT Id, Name, BillingCity, NumberOfEmployees FROM Account", q.get(0));
		// IS NULL and NOT are kept, with three-valued logic, besides the pushed part
		q = queries(props, "SELECT Name FROM Account WHERE Phone IS NULL AND NOT (Industry = 'Energy') ORDER BY 1");
		assertTrue(q.get(1), q.get(1).contains("Name\nGlobex\nInitech\nStark Farms\nUmbrella Health\n(4 rows)"));
		assertEquals("query SELECT Id, Name, Phone, Industry FROM Account WHERE (NOT Industry = 'Energy')"
				+ " ORDER BY Name ASC", q.get(0));
	}

	@Test
	public void inSubqueryReadsTheAccountsWithContacts() throws Exception {
		List<String> q = queries(properties(""),
				"SELECT Name FROM Account WHERE Id IN (SELECT AccountId FROM Contact) ORDER BY Name");
		assertTrue(q.get(2), q.get(2).contains("Name\nAcme Corporation\nAcme West\nGlobex\nInitech\n(4 rows)"));
		assertEquals("query SELECT Id, AccountId FROM Contact", q.get(0));
		assertTrue(q.get(1), q.get(1).startsWith("query SELECT Id,Name FROM Account WHERE Id IN ('"));
	}

	@Test
	public void moreRowsThanOneBatchComeBackWhole() throws Exception {
		SalesforceStub.addRecords("Lead", "Company", "Bulk Co ", 1200);
		SalesforceStub.calls.clear();
		String out = run(properties(""), "SELECT Company FROM Lead WHERE Company LIKE 'Bulk%' ORDER BY Company");
		assertTrue(out, out.contains("Company\nBulk Co 0\nBulk Co 1\nBulk Co 10\n"));
		assertTrue(out, out.contains("Bulk Co 999\n(1200 rows)"));
		assertEquals(2, SalesforceStub.calls.stream().filter(c -> c.startsWith("queryMore")).count());
	}

	@Test
	public void errorReplies() throws Exception {
		String tooLong = "x".repeat(10000);
		String out = run(properties(""), "SELECT Nme FROM Account", "SELECT Name FROM Acount",
				"SELECT Name FROM Account WHERE Name = '" + tooLong + "' AND Industry = 'Energy'",
				"SELECT Name FROM Account WHERE Name = ?");
		assertTrue(out, out.contains("ERROR [42S22] (228) Column not found: NME"));
		assertTrue(out, out.contains("ERROR [42S02] (22) Table not found: ACOUNT"));
		assertTrue(out, out.contains("ERROR [54000] (0) The SOQL query is longer than 10000 characters"));
		assertTrue(out, out.contains("ERROR [07001]"));
	}
}
