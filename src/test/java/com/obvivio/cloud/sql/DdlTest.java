/*
 * Runs DDL through the driver shell against the Salesforce stub and checks three things: the
 * printed results, the metadata and describe calls recorded in SalesforceStub.calls, and the
 * SFORCE.native.xml and SFORCE.map.xml files written into the SchemaMap directory. One test
 * follows a table from CREATE through ALTER, a metadata timeout and DROP. It reuses one temporary
 * directory, so each run starts from the files the previous run left. The other test feeds column
 * definitions that the driver refuses itself and one that the service rejects. Each output has its
 * first "connected:" line removed before it is compared.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.salesforce.SalesforceStub;

/**
 * CREATE TABLE, ALTER TABLE ADD and DROP TABLE through the metadata API, and the column
 * definition rules of SforceFieldMetadata.
 */
public class DdlTest extends DriverTestBase {

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void createAlterDropTable() throws Exception {
		File dir = Files.createTempDirectory("schemamap").toFile();
		SalesforceStub.calls.clear();
		// The table and its columns are named without the suffix, but INSERT and SELECT must use
		// the __c names the service gives them; Paid__c is never set and reads false.
		assertEquals("update count: 0\nupdate count: 1\nAmount__c | Note__c | Paid__c\n12.5 | first | false\n(1 rows)\n",
				run(properties(dir, ""), "CREATE TABLE Invoice (Amount DECIMAL(10,2) NOT NULL, Note VARCHAR(1000), Paid BOOLEAN)",
						"INSERT INTO Invoice__c (Amount__c, Note__c) VALUES (12.5, 'first')",
						"SELECT Amount__c, Note__c, Paid__c FROM Invoice__c").replaceFirst("^connected: .*\n", ""));
		List<String> metadata = new ArrayList<>();
		for (String call : SalesforceStub.calls) {
			if (call.startsWith("metadata") || call.startsWith("describeSObjects")) {
				// Metadata request ids differ from run to run, so the part the regex matches is
				// replaced with ID before comparing.
				metadata.add(call.replaceAll("04s\\w+", "ID"));
			}
		}
		// The create is polled with checkStatus until it reports Completed, and only then is the
		// schema described again, now with Invoice__c.
		assertEquals(List.of("describeSObjects [Account, Contact, Lead, Opportunity]", "metadata create Invoice__c -> ID",
				"metadata checkStatus ID InProgress", "metadata checkStatus ID Completed",
				"describeSObjects [Account, Contact, Lead, Opportunity, Invoice__c]"), metadata);
		String schema = read(dir, "SFORCE.native.xml");
		// DECIMAL(10,2) is kept as nativeType double with sqlType DOUBLE, NOT NULL becomes
		// nullable="false", and the next check finds precision 10 and scale 2 kept as attributes.
		assertTrue(schema, schema.contains("<Field name=\"Amount__c\" nativeType=\"double\" sqlType=\"DOUBLE\" nullable=\"false\""));
		assertTrue(schema, schema.matches("(?s).*<Field name=\"Amount__c\"[^>]* precision=\"10\" scale=\"2\".*"));
		// VARCHAR(1000) becomes a textarea field whose length attribute keeps 1000.
		assertTrue(schema, schema.matches("(?s).*<Field name=\"Note__c\" nativeType=\"textarea\"[^>]* length=\"1000\".*"));
		assertTrue(schema, schema.contains("<Field name=\"Paid__c\" nativeType=\"boolean\""));
		assertTrue(read(dir, "SFORCE.map.xml").contains("<Table name=\"Invoice__c\" objectName=\"Invoice__c\">"));

		assertEquals("update count: 0\n", run(properties(dir, ""), "ALTER TABLE Invoice ADD Due DATE")
				.replaceFirst("^connected: .*\n", ""));
		// The ADD updates both files written by the CREATE: Due gets the __c suffix in the field
		// and in its column mapping.
		assertTrue(read(dir, "SFORCE.native.xml").contains("<Field name=\"Due__c\" nativeType=\"date\""));
		assertTrue(read(dir, "SFORCE.map.xml").contains("<Column name=\"Due__c\" fieldName=\"Due__c\"/>"));
		// without a SchemaMap, the connection's views outlive its DDL too; timestamps keep milliseconds
		assertEquals("update count: 0\nupdate count: 0\nName\nGlobex\n(1 rows)\nupdate count: 1\nSent__c\n2020-01-02 10:00:00.25\n(1 rows)\n",
				run(properties(new File(""), ""), "CREATE VIEW Globex AS SELECT Name FROM Account WHERE Name = 'Globex'",
						"ALTER TABLE Invoice ADD Sent DATETIME", "SELECT Name FROM Globex",
						"UPDATE Invoice__c SET Sent__c = '2020-01-02 10:00:00.250'", "SELECT Sent__c FROM Invoice__c")
						.replaceFirst("^connected: .*\n", ""));

		// a delete still pending when the next wait would pass the timeout
		assertEquals("ERROR [HYT00] (0) Timed out waiting for a metadata request\n", run(properties(dir, ";Timeout=5000"),
				"DROP TABLE Invoice").replaceFirst("^connected: .*\n", ""));
		// The first DROP finishes the pending delete; the second finds no table and fails with
		// 42S02 (22), and both schema files no longer name Invoice__c.
		assertEquals("update count: 0\nERROR [42S02] (22) Table not found: Invoice\n", run(properties(dir, ""),
				"DROP TABLE Invoice", "DROP TABLE Invoice").replaceFirst("^connected: .*\n", ""));
		assertFalse(read(dir, "SFORCE.native.xml").contains("Invoice__c"));
		assertFalse(read(dir, "SFORCE.map.xml").contains("Invoice__c"));
	}

	@Test
	public void columnDefinitionRulesAndMetadataErrors() throws Exception {
		// Cleared so that the final filter sees only this test's metadata calls.
		SalesforceStub.calls.clear();
		// Traced per statement: DECIMAL(2,2) fails because scale 2 is not less than precision 2;
		// VARCHAR has no length; 40000 is refused as a length; MONEY is not a supported type; a
		// Name column of VARCHAR(30) is neither an auto number nor TEXT(80); the double underscore
		// in Bad__Name is refused by the service.
		assertEquals("ERROR [42000] (331) The scale must be less than the precision\n"
				+ "ERROR [42000] (253) A length is required for this data type\n"
				+ "ERROR [42000] (254) Invalid length\n"
				+ "ERROR [HY004] (16) Unsupported data type: MONEY\n"
				+ "ERROR [42000] (333) A name field must be an auto number or TEXT(80)\n"
				+ "ERROR [HY000] (0) Metadata request failed: FIELD_INTEGRITY_EXCEPTION: Invalid field name Bad__Name__c: it "
				+ "must begin with a letter, use only letters, digits and single underscores, not end with an underscore, "
				+ "and end with __c\n",
				run(properties(""), "CREATE TABLE Bad (Rate DECIMAL(2,2))", "CREATE TABLE Bad (Code VARCHAR)",
						"CREATE TABLE Bad (Code VARCHAR(40000))", "CREATE TABLE Bad (Code MONEY)",
						"CREATE TABLE Bad (Name VARCHAR(30))",
						"ALTER TABLE Account ADD Bad__Name VARCHAR(10)").replaceFirst("^connected: .*\n", ""));
		// only the last definition reached the service, which rejected it on its first check
		assertEquals(List.of("metadata create Account.Bad__Name__c -> ID", "metadata checkStatus ID Error"),
				SalesforceStub.calls.stream().filter(c -> c.startsWith("metadata")).map(c -> c.replaceAll("04s\\w+", "ID")).toList());
	}
}
