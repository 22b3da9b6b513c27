/*
 * Runs INSERT, UPDATE, DELETE and UPSERT through the driver shell against SalesforceStub, and
 * checks both the printed text and the calls the stub logged. SalesforceStub.calls is a static
 * list shared by every test in the JVM, so a test clears it before the statements whose calls it
 * inspects. The last test skips the shell: it connects a Session directly and runs a ColumnKeyOp
 * by hand, to see how per-row results of a delete become a count and errors.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Test;

import com.obvivio.cloud.adapter.AdapterLogger;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.error.AdapterException;

import stubs.salesforce.SalesforceStub;

/**
 * INSERT, UPDATE, DELETE and UPSERT through the partner API against the Salesforce stand-in:
 * the job, slices of 200, row errors, and a delete of a row that is already gone.
 */
public class DmlTest extends DriverTestBase {

	/** The calls to the stand-in that start with the operation name. */
	private static List<String> calls(String operation) {
		// Matching the name plus a space keeps an operation from also matching a longer operation
		// name that begins with it.
		List<String> l = new ArrayList<String>();
		for (String c : SalesforceStub.calls) {
			if (c.startsWith(operation + " ")) {
				l.add(c);
			}
		}
		return l;
	}

	@Test
	public void insertUpdateDeleteUpsert() throws Exception {
		// The assertions on create and upsert compare whole lists, so calls left over from earlier
		// tests would break them.
		SalesforceStub.calls.clear();
		// The two ? of the third row are bound from the "-- params:" list, giving Job Three and
		// 30. The last UPSERT names no external id column and is expected to fail.
		String out = run(properties(""),
				"INSERT INTO Account (Name, Industry, NumberOfEmployees) VALUES ('Job One', 'Banking', 10),"
						+ " ('Job Two', 'Banking', 20), (?, 'Energy', ?) -- params: Job Three, 30",
				"UPDATE Account SET Industry = 'Technology', NumberOfEmployees = 99 WHERE Industry = 'Banking' AND Name LIKE 'Job%'",
				"DELETE FROM Account WHERE Name = 'Job Two'",
				"UPDATE Account SET External_Id__c = 'JOB-1' WHERE Name = 'Job One'",
				"UPSERT INTO Account (External_Id__c, Name) VALUES ('JOB-1', 'Job One Upserted'), ('JOB-4', 'Job Four')",
				"SELECT Name, Industry, NumberOfEmployees, External_Id__c FROM Account WHERE Name LIKE 'Job%' ORDER BY Name",
				"UPSERT INTO Account (Name) VALUES ('Job Five')");
		// Counts traced: 3 inserted rows; Job One and Job Two are Banking and match Job%, so 2 are
		// updated; 1 deleted; 1 given an external id; 2 upserted (JOB-1 updates Job One, JOB-4 is
		// new). Job Two is gone, which leaves 3 rows.
		assertTrue(out, out.contains("update count: 3\nupdate count: 2\nupdate count: 1\nupdate count: 1\nupdate count: 2\n"
				+ "Name | Industry | NumberOfEmployees | External_Id__c\n"
				+ "Job Four | null | null | JOB-4\n"
				+ "Job One Upserted | Technology | 99 | JOB-1\n"
				+ "Job Three | Energy | 30 | null\n(3 rows)\n"
				+ "ERROR [42000] (350) UPSERT needs an external id column in its column list: Account\n"));
		// All three VALUES rows go out in one create call. The failed UPSERT adds no upsert call,
		// so only one upsert is listed.
		assertEquals("[create 3 records]", calls("create").toString());
		assertEquals("[upsert External_Id__c 2 records]", calls("upsert").toString());
	}

	@Test
	public void rowsGoInSlicesOf200() throws Exception {
		StringBuilder insert = new StringBuilder("INSERT INTO Contact (FirstName, LastName) VALUES ");
		// Builds 450 rows whose FirstName is "0" to "449". Only the first row has no leading
		// comma.
		for (int i = 0; i < 450; i++) {
			insert.append(i == 0 ? "" : ", ").append("('").append(i).append("', 'Slice')");
		}
		SalesforceStub.calls.clear();
		String out = run(properties(""), insert.toString(), "DELETE FROM Contact WHERE LastName = 'Slice'",
				"SELECT FirstName FROM Contact WHERE LastName = 'Slice'");
		assertTrue(out, out.contains("update count: 450\nupdate count: 450\nFirstName\n(0 rows)\n"));
		// 450 rows split as 200 + 200 + 50.
		assertEquals("[create 200 records, create 200 records, create 50 records]", calls("create").toString());
		List<String> deletes = calls("delete");
		assertEquals(3, deletes.size());
		// Each logged delete call is split on commas, so its piece count gives the number of ids
		// it carried.
		assertEquals(200, deletes.get(0).split(",").length);
		assertEquals(200, deletes.get(1).split(",").length);
		assertEquals(50, deletes.get(2).split(",").length);
	}

	@Test
	public void rejectedRowsComeBackAsWarnings() throws Exception {
		// Row 2 has no LastName and row 3 has a malformed AccountId, so only row 1 is inserted.
		// The UPDATE then tries to null LastName on that row.
		String out = run(properties(""),
				"INSERT INTO Contact (FirstName, LastName, AccountId) VALUES ('Ok', 'Rejects', NULL),"
						+ " ('No', NULL, NULL), ('Bad', 'Rejects', 'not-an-id')",
				"UPDATE Contact SET LastName = NULL WHERE LastName = 'Rejects'",
				"SELECT FirstName, LastName FROM Contact WHERE LastName = 'Rejects'");
		// Warnings number rows by their 1-based position in the statement, and the statement still
		// reports the rows that succeeded.
		assertTrue(out, out.contains("update count: 1\n"
				+ "warning: Row 2: REQUIRED_FIELD_MISSING: Required fields are missing: [LastName]\n"
				+ "warning: Row 3: MALFORMED_ID: AccountId: id value of incorrect type: not-an-id\n"
				+ "update count: 0\n"
				+ "warning: Row 1: REQUIRED_FIELD_MISSING: Required fields are missing: [LastName]\n"
				+ "FirstName | LastName\nOk | Rejects\n(1 rows)\n"));
	}

	@Test
	public void deletingARowAlreadyGoneCountsAsDone() throws Exception {
		DriverRequest connect = new DriverRequest(DriverRequest.CONNECT, 0, 0);
		connect.properties = properties("");
		Logger logger = Logger.getLogger("com.obvivio.cloud.sql");
		// The object routed for the connect reply's group is cast to Session, so direct requests
		// can be sent to it.
		Session session = (Session) RequestRouter.route(Session.connect(logger, new AdapterLogger(logger), connect).group, 0);
		try {
			// Inserting, reading back the Id and deleting leaves an id whose row no longer exists.
			assertEquals(1, execute(session, "INSERT INTO Contact (LastName) VALUES ('Gone')").updateCount);
			Object id = execute(session, "SELECT Id FROM Contact WHERE LastName = 'Gone'").rows.get(0)[0];
			assertEquals(1, execute(session, "DELETE FROM Contact WHERE LastName = 'Gone'").updateCount);

			// The ids of a delete, as a DELETE gathers them: the row deleted above, and a bad id.
			MetadataSet contact = session.getDatabase().findTable(new Names.Ref("Contact", false, null));
			// The client carries Contact's column 0 as its only column, with the id read from
			// index 0 of each key.
			SqlClient client = new SqlClient(session);
			client.operation = 2;
			client.columns = new Column[] { contact.getColumn(0) };
			client.idIndex = 0;
			SqlTable table = new SqlTable(session.getDatabase(), new Names.Ref("Contact", false, null), contact, false);
			// Sends the deleted row's id and "bad" together. The first counts as done, and only
			// the second comes back as an error.
			AdapterException[] errors = new ColumnKeyOp(table, new Object[] { id, "bad" }, null, new boolean[0]).execute(client);
			assertEquals(1, client.count);
			assertEquals(1, errors.length);
			// "Row 2" is the 1-based position of "bad" in the key array.
			assertEquals("Row 2: MALFORMED_ID: bad id bad", errors[0].getMessage());
		} finally {
			// Disconnecting in finally closes the session even when an assertion above fails.
			session.handle(new DriverRequest(DriverRequest.DISCONNECT, 0, 0));
		}
	}

	/**
	 * Statements here take no ?, so an empty parameter array is sent. Tests read updateCount or
	 * rows from the returned request.
	 */
	private static DriverRequest execute(Session session, String sql) throws AdapterException {
		DriverRequest request = new DriverRequest(DriverRequest.EXECUTE, 0, 0);
		request.sql = sql;
		request.parameters = new Object[0];
		return session.handle(request);
	}
}
