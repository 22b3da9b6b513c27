package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.salesforce.SalesforceStub;

/**
 * Local caches of remote tables through the driver shell against the Salesforce stand-in: when
 * a cache is refreshed, how each refresh mode reads the changes, and the statements the local
 * database keeps for its caches.
 */
public class CacheTest extends DriverTestBase {

	private static final String ALL = "SELECT Id, IsDeleted, Name, Type, ParentId, BillingStreet, BillingCity, "
			+ "BillingCountry, Phone, Website, Industry, AnnualRevenue, NumberOfEmployees, AccountNumber, "
			+ "Description, External_Id__c, CreatedDate, LastModifiedDate, SystemModstamp FROM Account";

	/** What the shell printed, then the calls the stand-in answered (login and describes left out). */
	private static List<String> calls(String properties, String... lines) throws Exception {
		SalesforceStub.calls.clear();
		String out = run(properties, lines);
		List<String> calls = new ArrayList<>();
		calls.add(up(out));
		for (String call : SalesforceStub.calls) {
			if (!call.startsWith("login") && !call.startsWith("describe")) {
				calls.add(call.replace(ALL, "ALL"));
			}
		}
		return calls;
	}

	/** Map names may be kept in either case: the printed text and the statements are compared in upper case. */
	private static String up(String text) {
		return text.toUpperCase(java.util.Locale.ROOT);
	}

	private static String script(File dir) throws Exception {
		return new String(Files.readAllBytes(new File(dir, DatabaseContext.SCRIPT_NAME).toPath()), "UTF-8");
	}

	@Test
	public void cacheAnswersSelectsLocallyUntilRefreshed() throws Exception {
		File dir = Files.createTempDirectory("schemamap").toFile();
		String props = properties(dir, "");
		String select = "SELECT Name, Industry FROM Account WHERE Industry = 'Technology'";
		List<String> c = calls(props, "CREATE CACHE ON Account REFRESH_INTERVAL 60 M PERSIST DISK", select, select,
				"UPDATE Account SET Industry = 'Mining' WHERE Name = 'Globex'", select,
				"REFRESH CACHE ON Account", select);
		String[] out = c.get(0).split("UPDATE COUNT: 1\n");
		String rows = "NAME | INDUSTRY\nGlobex | Technology\nInitech | Technology\n(2 rows)\n";
		// both SELECTs come from one query; the condition is applied locally; the update shows
		// only after the refresh, which reads the rows changed since the load
		assertEquals(c.get(0), up("update count: 0\n" + rows + rows), out[0].substring(out[0].indexOf("UPDATE")));
		assertEquals(c.get(0), up(rows + "update count: 0\nNAME | INDUSTRY\nInitech | Technology\n(1 rows)\n"), out[1]);
		assertEquals(c.toString(), "getServerTimestamp", c.get(1));
		assertEquals("query ALL", c.get(2));
		assertTrue(c.get(5), c.get(4).equals("getServerTimestamp") && c.get(5).startsWith("query ALL WHERE LastModifiedDate >= "));
		assertEquals(6, c.size());

		// PERSIST DISK: a new connection reads the saved rows, without a query
		c = calls(props, select);
		assertTrue(c.get(0), c.get(0).endsWith(up("NAME | INDUSTRY\nInitech | Technology\n(1 rows)\n")));
		assertEquals(1, c.size());
		// PERSIST TEMPORARY keeps no rows: the next connection queries again
		calls(props, "UPDATE Account SET Industry = 'Technology' WHERE Name = 'Globex'",
				"CREATE CACHE ON Account PERSIST TEMPORARY");
		c = calls(props, select, select);
		assertTrue(c.get(0), c.get(0).endsWith(up(rows + rows)));
		assertEquals("[getServerTimestamp, query ALL]", c.subList(1, c.size()).toString());
		// ENABLED FALSE keeps the definition, but each SELECT queries
		c = calls(props, "CREATE CACHE ON Account ENABLED FALSE", select, select);
		assertEquals(3, c.size());
		assertTrue(c.get(1), c.get(1).startsWith("query SELECT Id, Name, Industry FROM Account WHERE"));
		assertTrue(script(dir), up(script(dir)).startsWith("CREATE CACHE ON ACCOUNT ENABLED FALSE\n"));
	}

	@Test
	public void referencingCacheLoadsRelatedTablesWithOneJoinQuery() throws Exception {
		List<String> c = calls(properties(""),
				"CREATE CACHE ON Contact REFERENCING (ACCOUNT.ACCOUNTIDCONTACTACCOUNTID)",
				"SELECT LastName FROM Contact WHERE AccountId = '0010A0000000001QAA'",
				"SELECT Name FROM Account WHERE Name LIKE 'Acme%'");
		assertTrue(c.get(0), c.get(0).endsWith(up("LASTNAME\nCoyote\nRunner\n(2 rows)\n"
				+ "NAME\nAcme Corporation\nAcme West\n(2 rows)\n")));
		assertEquals(c.toString(), 2, c.size());
		assertTrue(c.get(1), c.get(1).startsWith("query SELECT Id, IsDeleted, AccountId, ")
				&& c.get(1).contains(", Account.Name, ") && c.get(1).endsWith(" FROM Contact"));
	}

	@Test
	public void savedStatements() throws Exception {
		File dir = Files.createTempDirectory("schemamap").toFile();
		String props = properties(dir, "");
		String create = "CREATE CACHE ON ACCOUNT REFRESH_INTERVAL 0 M INITIAL_CHECK FIRSTUSE PERSIST MEMORY CALL_LIMIT 0"
				+ " REFRESH_MODE 4 FILTER (Name <> 'x')";
		calls(props, create, "SELECT Name FROM Account");
		assertTrue(script(dir), up(script(dir)).matches(java.util.regex.Pattern.quote(up(create + "\n"))
				+ "SET TABLE ACCOUNT CACHE '\\d+' '\\d+' 1\n"));
		// replayed when the next connection opens: the MEMORY rows are still in the process
		assertEquals(1, calls(props, "SELECT Name FROM Account").size());
		// a new definition replaces the old one; a TEMPORARY cache keeps no state
		calls(props, "CREATE CACHE ON Account PERSIST TEMPORARY", "SELECT Name FROM Account");
		assertEquals("CREATE CACHE ON ACCOUNT PERSIST TEMPORARY\n", up(script(dir)));
	}

	@Test
	public void refreshDecisions() throws Exception {
		File dir = Files.createTempDirectory("schemamap").toFile();
		String props = properties(dir, "");
		String select = "SELECT Name FROM Account WHERE Name = 'Globex'";
		calls(props, "CREATE CACHE ON Account REFRESH_INTERVAL 60 M PERSIST DISK", select);
		// once the interval is over, the first use refreshes
		File file = new File(dir, DatabaseContext.SCRIPT_NAME);
		String text = script(dir).replaceAll("CACHE '\\d+'", "CACHE '" + (System.currentTimeMillis() - 7200000L) + "'");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		List<String> c = calls(props, select, select);
		assertEquals(c.toString(), 3, c.size());
		assertTrue(c.get(2), c.get(2).startsWith("query ALL WHERE LastModifiedDate >= "));

		// INITIAL_CHECK ONFIRSTCONNECT loads an empty cache on connect, FIRSTUSE at the first SELECT
		calls(props, "CREATE CACHE ON Account INITIAL_CHECK ONFIRSTCONNECT PERSIST TEMPORARY");
		assertEquals("[getServerTimestamp, query ALL]", calls(props).subList(1, 3).toString());
		calls(props, "CREATE CACHE ON Account INITIAL_CHECK FIRSTUSE PERSIST TEMPORARY");
		assertEquals(1, calls(props).size());

		// the call limit: a load stopped by it goes on at the next use; a refresh stopped by it
		// disables the cache (error 88), and the SELECTs query again
		c = calls(props, "CREATE CACHE ON Account CALL_LIMIT 1", select, select, select,
				"REFRESH CACHE ON Account", select, "REFRESH CACHE ON Contact");
		String[] out = c.get(0).split("ERROR \\[HY000\\] \\(88\\) ");
		assertEquals(c.get(0), 3, out.length);
		assertEquals("[getServerTimestamp, query ALL, getServerTimestamp, query SELECT Id, Name FROM Account"
				+ " WHERE Name = 'Globex']", c.subList(1, c.size()).toString());
		assertTrue(c.get(0), c.get(0).endsWith(up("Globex\n(1 rows)\nERROR [42S02] (89) No cache is defined on table CONTACT\n")));
	}

	@Test
	public void refreshModes() throws Exception {
		String select = "SELECT Name FROM Account ORDER BY Name";
		String base = "CREATE CACHE ON Account REFRESH_MODE %d FILTER (Industry = 'Energy' OR Name LIKE 'Zed%%')";
		String refresh = "REFRESH CACHE ON Account";
		// 4: full load; 2: append the changed rows, read without the filter, which is applied
		// locally; 3: remove the deleted rows, then read the changed rows; 1 (default): capture
		List<String> c = calls(properties(""), String.format(base, 4), select, refresh,
				"INSERT INTO Account (Name, Industry) VALUES ('Zed Co', 'Retail')", String.format(base, 2), refresh,
				select, "DELETE FROM Account WHERE Name = 'Zed Co'", String.format(base, 3), refresh, select,
				String.format(base, 1), refresh);
		String acme = "NAME\nAcme Corporation\nAcme West\n";
		assertTrue(c.get(0), c.get(0).matches("(?s).*" + up(acme + "\\(2 rows\\)\n(update count: [01]\n){4}" + acme
				+ "Zed Co\n\\(3 rows\\)\n(update count: [01]\n){3}" + acme + "\\(2 rows\\)\n(update count: 0\n){2}")));
		String where = " WHERE (Industry = 'Energy' OR Name LIKE 'Zed%')";
		assertEquals("[getServerTimestamp, query ALL" + where + ", getServerTimestamp, query ALL" + where
				+ ", create 1 records, getServerTimestamp, query ALL WHERE LastModifiedDate >= T, delete [ID]"
				+ ", getServerTimestamp, queryAll SELECT ID, LastModifiedDate FROM Account WHERE (IsDeleted = true"
				+ " OR ((NOT (Industry = 'Energy' OR Name LIKE 'Zed%')))) AND LastModifiedDate > T, query ALL WHERE"
				+ " LastModifiedDate >= T AND ((Industry = 'Energy' OR Name LIKE 'Zed%')), getServerTimestamp,"
				+ " query ALL WHERE LastModifiedDate >= T]",
				c.subList(1, c.size()).toString().replaceAll("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z", "T")
						.replaceAll("\\[0010\\w+\\]", "[ID]"));
	}
}
