/*
 * Creates, queries and drops views through the shell, and reads local.script in the SchemaMap
 * directory to see how views are kept. Each test reuses one properties string, so every run call
 * is a new connection to the same directory. A view therefore has to survive through the script to
 * be seen again.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Views through the driver shell against the Salesforce stand-in: CREATE VIEW, SELECT on a view,
 * the view kept in the local database's script across a reconnect, DROP VIEW, the * of a view's
 * query written as its column list, and the refusals.
 */
public class ViewTest extends DriverTestBase {

	/**
	 * The same expected rows are checked before and after a reconnect.
	 */
	private static final String BIG_ACCOUNTS = "Name\nAcme Corporation\nAcme West\nGlobex\nInitech\nUmbrella Health\n(5 rows)\n";

	@Test
	public void viewAnswersAcrossReconnectUntilDropped() throws Exception {
		// A directory of its own keeps views from other tests out of the script.
		File schemaMap = Files.createTempDirectory("schemamap").toFile();
		String props = properties(schemaMap, "");
		String out = run(props, "CREATE VIEW BigAccounts AS SELECT * FROM Account WHERE NumberOfEmployees > 100",
				"SELECT Name FROM BigAccounts");
		// CREATE VIEW reports an update count of 0.
		assertTrue(out, out.contains("update count: 0\n" + BIG_ACCOUNTS));
		// A new connection still finds the view. After DROP VIEW, the next SELECT in the same run
		// no longer does.
		out = run(props, "SELECT Name FROM BigAccounts", "DROP VIEW BigAccounts", "SELECT Name FROM BigAccounts");
		assertTrue(out, out.contains(BIG_ACCOUNTS + "update count: 0\nERROR [42S02] (22) Table not found: BIGACCOUNTS"));
		// A third connection confirms the drop was kept.
		out = run(props, "SELECT Name FROM BigAccounts");
		assertTrue(out, out.contains("ERROR [42S02] (22) Table not found: BIGACCOUNTS"));
	}

	@Test
	public void asteriskIsWrittenAsTheColumnList() throws Exception {
		File schemaMap = Files.createTempDirectory("schemamap").toFile();
		String props = properties(schemaMap, "");
		// Big reads the Tech view through alias t and renames its two columns, one of them
		// computed.
		run(props, "CREATE VIEW Tech AS SELECT * FROM Account WHERE Industry = 'Technology'",
				"CREATE VIEW Big (n, twice) AS SELECT t.Name, NumberOfEmployees * 2 FROM Tech t");
		String script = new String(Files.readAllBytes(new File(schemaMap, "local.script").toPath()),
				StandardCharsets.UTF_8);
		String columns = "\"Id\", \"IsDeleted\", \"Name\", \"Type\", \"ParentId\", \"BillingStreet\", \"BillingCity\","
				+ " \"BillingCountry\", \"Phone\", \"Website\", \"Industry\", \"AnnualRevenue\", \"NumberOfEmployees\","
				+ " \"AccountNumber\", \"Description\", \"External_Id__c\", \"CreatedDate\", \"LastModifiedDate\","
				+ " \"SystemModstamp\"";
		// The * was replaced when the view was created by Account's columns, quoted, and the view
		// name is quoted in upper case.
		assertTrue(script, script.startsWith("CREATE VIEW \"TECH\" AS SELECT  " + columns
				+ "  FROM Account WHERE Industry = 'Technology'\n"));
		// a view over a view, with its own column names and a computed column
		assertTrue(script, script.endsWith("CREATE VIEW \"BIG\" (\"N\", \"TWICE\") AS SELECT t.Name,"
				+ " NumberOfEmployees * 2 FROM Tech t\n"));
		// after a reconnect, * of a view is the view's columns
		String out = run(props, "SELECT * FROM Big ORDER BY twice DESC", "SELECT Name FROM Tech WHERE Name LIKE 'G%'");
		// TWICE is NumberOfEmployees * 2, e.g. Globex 5000 gives 10000, sorted descending.
		assertTrue(out, out.contains("N | TWICE\nGlobex | 10000\nInitech | 600\n(2 rows)\nName\nGlobex\n(1 rows)\n"));
	}

	@Test
	public void refusals() throws Exception {
		File schemaMap = Files.createTempDirectory("schemamap").toFile();
		String props = properties(schemaMap, "");
		// The Bad view fails because its table is missing. The second Tech and the Account view
		// fail because the names are taken, and Tech cannot be dropped because TechNames reads it.
		String out = run(props, "CREATE VIEW Bad AS SELECT Name FROM Nothing",
				"CREATE VIEW Tech AS SELECT Name FROM Account WHERE Industry = 'Technology'",
				"CREATE VIEW TechNames AS SELECT Name FROM Tech",
				"CREATE VIEW Tech AS SELECT Name FROM Account",
				"CREATE VIEW Account AS SELECT Name FROM Account",
				"SHOW VIEW Tech", "DROP VIEW Tech", "DROP VIEW Bad", "SELECT Name FROM Bad");
		// The substring skips the first printed line before comparing the rest in full.
		assertEquals(out, "ERROR [42S02] (22) Table not found: NOTHING\nupdate count: 0\nupdate count: 0\n"
				+ "ERROR [42S01] (360) A table or view named TECH already exists\n"
				+ "ERROR [42S01] (360) A table or view named ACCOUNT already exists\n"
				+ "ERROR [42000] (11) Unexpected token: SHOW\n"
				+ "ERROR [2BP01] (362) View TECH cannot be dropped: view TECHNAMES reads it\n"
				+ "ERROR [42S02] (361) View not found: BAD\n"
				+ "ERROR [42S02] (22) Table not found: BAD\n", out.substring(out.indexOf('\n') + 1));
		String script = new String(Files.readAllBytes(new File(schemaMap, "local.script").toPath()),
				StandardCharsets.UTF_8);
		// The failed CREATE VIEW left nothing in the script.
		assertFalse(script, script.contains("BAD"));
	}
}
