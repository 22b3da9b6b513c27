/*
 * Checks the XML documents the driver writes to the SchemaMap directory on connect, and how it
 * treats documents already there. Each test creates its own temporary directory, so files from one
 * test are never seen by another. elements() parses a document with DOM and flattens each element
 * of a tag into a string, so assertions can compare plain lists. The first test also shows that a
 * second connect to the same directory reads the saved documents instead of describing the org
 * again.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.salesforce.SalesforceStub;

/**
 * The schema map made on connect: the native schema and map documents in the SchemaMap
 * directory, the tables and relationships of the map, and the SCHEMAS request.
 */
public class SchemaMapTest extends DriverTestBase {

	/** The elements of a document with the tag, each as "name attr=value ..." for the attributes asked. */
	private static List<String> elements(File file, String tag, String... attributes) throws Exception {
		// getElementsByTagName searches the whole tree in document order, so list order follows
		// the file.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(tag);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			// getAttribute gives an empty string when there is no name, and asked attributes that
			// are absent are left out.
			StringBuilder b = new StringBuilder(e.getAttribute("name"));
			for (String a : attributes) {
				if (e.hasAttribute(a)) {
					b.append(' ').append(a).append('=').append(e.getAttribute(a));
				}
			}
			list.add(b.toString());
		}
		return list;
	}

	@Test
	public void connectMapsTheOrgAndListsSchemas() throws Exception {
		// A fresh directory has no documents, so the connect must describe the org.
		File dir = Files.createTempDirectory("schemamap").toFile();
		SalesforceStub.calls.clear();
		// With MaxDescribeObjects=3 the four objects are described in batches of 3 and 1, as the
		// expected calls show.
		String printed = run(properties(dir, ";MaxDescribeObjects=3"), "!schemas", "!schemas public");
		assertTrue(printed, printed.endsWith("TABLE_SCHEM\nSFORCE\n(1 rows)\nTABLE_SCHEM\nPUBLIC\nSFORCE\n(2 rows)\n"));
		// Logged order is login, describeGlobal, then the describe batches.
		assertEquals(List.of("login stub.user@example.com", "describeGlobal", "describeSObjects [Account, Contact, Lead]",
				"describeSObjects [Opportunity]"), SalesforceStub.calls);

		assertTrue(new File(dir, "SFORCE.native.xml").isFile());
		File map = new File(dir, "SFORCE.map.xml");
		// Tables appear in the map in the order Account, Contact, Lead, Opportunity.
		assertEquals(List.of("Account", "Contact", "Lead", "Opportunity"), elements(map, "Table"));
		// Only primaryKey or foreignKey attributes that are present are appended, e.g. Id shows
		// primaryKey=true and Name shows neither.
		List<String> columns = elements(map, "Column", "fieldName", "primaryKey", "foreignKey");
		assertTrue(columns.contains("Id fieldName=Id primaryKey=true"));
		assertTrue(columns.contains("AccountId fieldName=AccountId foreignKey=true"));
		assertTrue(columns.contains("Name fieldName=Name"));
		// The four relationships to Lead carry childToParent only, with no parentToChild.
		assertEquals(List.of(
				"AccountIdAccountParentId fkTable=Account parentToChild=ChildAccounts childToParent=Parent",
				"AccountIdContactAccountId fkTable=Contact parentToChild=Contacts childToParent=Account",
				"AccountIdOpportunityAccountId fkTable=Opportunity parentToChild=Opportunities childToParent=Account",
				"AccountIdLeadConvertedAccountId fkTable=Lead childToParent=ConvertedAccount",
				"ContactIdContactReportsToId fkTable=Contact childToParent=ReportsTo",
				"ContactIdLeadConvertedContactId fkTable=Lead childToParent=ConvertedContact",
				"OpportunityIdLeadConvertedOpportunityId fkTable=Lead childToParent=ConvertedOpportunity"),
				elements(map, "Relationship", "fkTable", "parentToChild", "childToParent"));

		// a later connect reads the documents already there instead of describing the org again
		SalesforceStub.calls.clear();
		// Same directory as above: only the login call is logged, so the saved documents were
		// reused.
		assertTrue(run(properties(dir, ""), "!schemas").endsWith("SFORCE\n(1 rows)\n"));
		assertEquals(List.of("login stub.user@example.com"), SalesforceStub.calls);
	}

	@Test
	public void mapOfAnotherVersionIsRefused() throws Exception {
		File dir = Files.createTempDirectory("schemamap").toFile();
		File map = new File(dir, "SFORCE.map.xml");
		// A map whose version is 2 makes the connect fail with the version error, and nothing else
		// is printed.
		Files.write(map.toPath(), "<Map version=\"2\"/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("ERROR [HY000] (324) File " + map.getPath() + " has version 2, version 1 is expected",
				run(properties(dir, ""), "!schemas").trim());
	}

	@Test
	public void childRelationshipWithoutParentIsDropped() throws Exception {
		File dir = Files.createTempDirectory("schemamap").toFile();
		// Bs of A has no Parent on B.AId; Cs of A has its mirror Parent on C.AId
		String field = "<Field name=\"Id\" nativeType=\"id\" sqlType=\"VARCHAR\" rowid=\"true\">";
		// The native document is written by hand, so the map is built from it and not from the
		// stub's objects.
		String nativeSchema = "<Native xmlns=\"http//connector.example/cloud/native/sforce/1.0\" version=\"1\">"
				+ "<Object name=\"A\">" + field
				+ "<Child name=\"Bs\" childObject=\"B\" childField=\"AId\"/><Child name=\"Cs\" childObject=\"C\" childField=\"AId\"/>"
				+ "</Field></Object>"
				+ "<Object name=\"B\">" + field + "</Field><Field name=\"AId\" nativeType=\"reference\" refid=\"true\"/></Object>"
				+ "<Object name=\"C\">" + field + "</Field><Field name=\"AId\" nativeType=\"reference\" refid=\"true\">"
				+ "<Parent name=\"A\" parentObject=\"A\" parentField=\"Id\"/></Field></Object></Native>";
		Files.write(new File(dir, "SFORCE.native.xml").toPath(), nativeSchema.getBytes(StandardCharsets.UTF_8));
		assertTrue(run(properties(dir, ""), "!schemas").endsWith("SFORCE\n(1 rows)\n"));
		File map = new File(dir, "SFORCE.map.xml");
		assertEquals(List.of("A", "B", "C"), elements(map, "Table"));
		// Only Cs has a matching Parent on C.AId, so it is the single relationship, named AIdCAId.
		// Bs is dropped.
		assertEquals(List.of("AIdCAId parentToChild=Cs"), elements(map, "Relationship", "parentToChild"));
	}
}
