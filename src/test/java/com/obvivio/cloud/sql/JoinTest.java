package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;


/**
 * SELECT over two tables through the driver shell against the Salesforce stand-in: a join along
 * a relationship as one SOQL query (parent path or child subquery), LEFT OUTER JOIN padding, and
 * joins on other columns run as nested loops.
 */
public class JoinTest extends DriverTestBase {

	@Test
	public void joinAlongARelationshipIsOneQuery() throws Exception {
		List<String> q = queries(properties(""), "SELECT c.LastName, a.Name FROM Contact c, Account a WHERE c.AccountId = a.Id");
		assertEquals(q.toString(), 2, q.size());
		assertEquals("query SELECT Id, AccountId, LastName, Account.Id, Account.Name FROM Contact", q.get(0));
		// the contact without an account is no row of the inner join
		assertTrue(q.get(1), q.get(1).contains("\nCoyote | Acme Corporation\nRunner | Acme Corporation\n"
				+ "Denver | Acme West\nScorpio | Globex\nLumbergh | Initech\nGibbons | Initech\n(6 rows)"));
	}

	@Test
	public void leftOuterJoinPadsWithNulls() throws Exception {
		// the outer table's children come in a subquery; accounts without contacts are kept
		List<String> q = queries(properties(""), "SELECT a.Name, c.LastName FROM Account a LEFT OUTER JOIN Contact c ON c.AccountId = a.Id"
				+ " WHERE a.Industry <> 'Technology'");
		assertEquals(q.toString(), 2, q.size());
		assertEquals("query SELECT Id, Name, Industry, (SELECT Id, AccountId, LastName FROM Contacts) FROM Account"
				+ " WHERE Industry != 'Technology'", q.get(0));
		assertTrue(q.get(1), q.get(1).contains("\nAcme Corporation | Coyote\nAcme Corporation | Runner\n"
				+ "Acme West | Denver\nUmbrella Health | null\nStark Farms | null\n(5 rows)"));
		// the other way round, a contact without an account keeps a null parent
		q = queries(properties(""), "SELECT c.LastName, a.Name FROM Contact c LEFT JOIN Account a ON c.AccountId = a.Id"
				+ " WHERE c.LastName > 'R' ORDER BY c.LastName");
		assertEquals("query SELECT Id, AccountId, LastName, Account.Id, Account.Name FROM Contact WHERE LastName > 'R'", q.get(0));
		assertTrue(q.get(1), q.get(1).contains("\nRunner | Acme Corporation\nScorpio | Globex\nSmith | null\n(3 rows)"));
		// an ON clause with two conditions goes into the subquery, and accounts without such contacts are padded
		q = queries(properties(""), "SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id"
				+ " AND c.LastName <> 'Coyote' ORDER BY a.Name");
		assertTrue(q.get(1), q.get(1).contains("\nAcme Corporation | Runner\nAcme West | Denver\nGlobex | Scorpio\n"
				+ "Initech | Lumbergh\nInitech | Gibbons\nStark Farms | null\nUmbrella Health | null\n(7 rows)"));
		// an outer-joined parent with its own ON condition runs as its own query and pads the accounts that fail it
		q = queries(properties(""), "SELECT o.Name, a.Name FROM Opportunity o LEFT JOIN Account a ON o.AccountId = a.Id"
				+ " AND a.Industry = 'Technology' ORDER BY o.Name");
		assertTrue(q.get(2), q.get(2).contains("\nAcme Pipeline Upgrade | null\nAcme Service Contract | null\nAcme West Expansion | null\n"
				+ "Globex Cloud Migration | Globex\nInitech TPS Reports | Initech\n(5 rows)"));
	}

	@Test
	public void joinOnOtherColumnsRunsAsNestedLoop() throws Exception {
		List<String> q = queries(properties(""), "SELECT a.Name, c.LastName FROM Account a, Contact c WHERE a.BillingCity = c.LastName");
		assertEquals(q.toString(), 3, q.size());
		assertEquals("query SELECT Id, Name, BillingCity FROM Account", q.get(0));
		assertEquals("query SELECT Id, LastName FROM Contact", q.get(1));
		assertTrue(q.get(2), q.get(2).contains("\nAcme West | Denver\n(1 rows)"));
		// a comparison other than = between the tables, with a condition pushed to one of them
		q = queries(properties(""), "SELECT l.LastName, a.Name FROM Lead l, Account a WHERE l.NumberOfEmployees < a.NumberOfEmployees"
				+ " AND a.Industry = 'Energy' ORDER BY 1, 2");
		assertEquals("query SELECT Id, Name, Industry, NumberOfEmployees FROM Account WHERE Industry = 'Energy'", q.get(1));
		assertTrue(q.get(2), q.get(2).contains("\nLee | Acme Corporation\nLee | Acme West\n"
				+ "Patel | Acme Corporation\nPatel | Acme West\n(4 rows)"));
		// an outer join in the nested loop pads the lead whose industry no account has
		q = queries(properties(""), "SELECT l.Company, a.Name FROM Lead l LEFT JOIN Account a ON a.Industry = l.Industry"
				+ " ORDER BY l.Company, a.Name");
		assertTrue(q.get(2), q.get(2).contains("\nLee Farms | Stark Farms\nO'Brien Tech | Globex\n"
				+ "O'Brien Tech | Initech\nPatel Power | Acme Corporation\nPatel Power | Acme West\nWong Bank | null\n(6 rows)"));
	}
}
