/*
 * Checks through the driver shell that multi-row INSERTs with EnableBulkLoad on and more rows than
 * BulkThreshold go to the Salesforce stub as a single Bulk API job. Without those properties, the
 * same INSERT goes as one create call. SalesforceStub.calls is a static list shared by every test,
 * so each check clears it or counts its entries by prefix with calls. The second test also covers
 * a row the service rejects, which becomes a warning while the other rows are counted. It also
 * covers a batch result in another format, switched on by the static BulkApi.notCsv flag.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.salesforce.BulkApi;
import stubs.salesforce.SalesforceStub;

/**
 * Writes above the bulk threshold go through one Bulk API job.
 */
public class BulkLoadTest extends DriverTestBase {

	/**
	 * With BulkThreshold=2, each three-row INSERT below takes the bulk path.
	 */
	private static final String BULK = ";EnableBulkLoad=true;BulkThreshold=2";

	/** The calls the stand-in answered since the last look whose lines start with the prefix. */
	private static List<String> calls(String prefix) {
		List<String> l = new ArrayList<>();
		// The list is never cleared here, so the result counts every call made since the caller
		// last cleared it.
		for (String c : SalesforceStub.calls)
			if (c.startsWith(prefix))
				l.add(c);
		return l;
	}

	@Test
	public void insertGoesThroughOneBulkJob() throws Exception {
		SalesforceStub.calls.clear();
		String out = run(properties(BULK),
				"INSERT INTO Contact (LastName, FirstName) VALUES ('Bulk1', 'Ann'), ('Bulk2', 'Bob'), ('Bulk3', 'Cy')",
				"SELECT FirstName FROM Contact WHERE LastName LIKE 'Bulk%'");
		assertTrue(out, out.contains("update count: 3") && out.contains("Ann\nBob\nCy\n(3 rows)"));
		assertEquals(1, calls("bulk createJob insert Contact").size());
		assertEquals(1, calls("bulk addBatch 3 records").size());
		assertEquals(1, calls("bulk batchResult").size());
		// No create call was made, so the rows went only through the job.
		assertEquals(0, calls("create").size());

		SalesforceStub.calls.clear();
		out = run(properties(""), "INSERT INTO Contact (LastName, FirstName) VALUES ('Part1', 'A'), ('Part2', 'B'), ('Part3', 'C')");
		assertTrue(out, out.contains("update count: 3"));
		assertEquals(1, calls("create 3 records").size());
		// The same three rows without the bulk properties go as one create call, and no call
		// starts with bulk.
		assertEquals(0, calls("bulk").size());
	}

	@Test
	public void failedRowsAndResultsThatAreNotCsv() throws Exception {
		String properties = properties(BULK);
		String out = run(properties,
				"INSERT INTO Contact (LastName, FirstName) VALUES ('Err1', 'X'), (NULL, 'Y'), ('Err3', 'Z')",
				"SELECT FirstName FROM Contact WHERE LastName LIKE 'Err%'");
		// Row 2 has a NULL LastName, so the job stores rows 1 and 3: the count is 2, and the
		// failure comes back as a warning naming the row.
		assertTrue(out, out.contains("update count: 2\nwarning: Row 2: REQUIRED_FIELD_MISSING: Required fields are missing: [LastName]"));
		assertTrue(out, out.contains("X\nZ\n(2 rows)"));

		BulkApi.notCsv = true;
		try {
			out = run(properties, "INSERT INTO Contact (LastName) VALUES ('Html1'), ('Html2'), ('Html3')");
		} finally {
			// notCsv is static, so it is reset even when run throws; otherwise later tests would
			// get the other format too.
			BulkApi.notCsv = false;
		}
		assertTrue(out, out.contains("ERROR [HY000] (55) General error"));
	}
}
