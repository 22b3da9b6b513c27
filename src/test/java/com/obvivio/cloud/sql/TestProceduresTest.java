/*
 * Runs the test procedures with CALL through the shell and matches the output with multiline
 * regular expressions. The errors test also checks that these procedures stay out of !procedures
 * without EnableTestProcs.
 */
package com.obvivio.cloud.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The built-in test procedures (EnableTestProcs=1) run with CALL through the driver shell.
 */
public class TestProceduresTest extends DriverTestBase {

	/**
	 * MULTILINE lets ^ match at any line start, and find() lets the pattern sit anywhere in the
	 * output.
	 */
	private static void assertFound(String regex, String out) {
		assertTrue(regex + " in\n" + out, Pattern.compile(regex, Pattern.MULTILINE).matcher(out).find());
	}

	@Test
	public void testProceduresAsAUserRunsThem() throws Exception {
		// A window from five minutes before to five minutes after now, by the local clock, binds
		// the two ? of GETUPDATEDROWS and GETDELETED, so it covers the conversion and delete done
		// in this run.
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		String range = " -- params: " + f.format(LocalDateTime.now().minusMinutes(5)) + ", "
				+ f.format(LocalDateTime.now().plusMinutes(5));
		// Order matters: the account count reads 6 before CONVERTLEAD and 7 after. The Opportunity
		// created by the conversion is deleted before GETDELETED runs.
		String out = run(properties(";EnableTestProcs=1"), "CALL GETROWCOUNT('Account')",
				"CALL GETTABLEANSIDDL('Account')", "CALL GETTABLENATIVEDDL('Account')", "CALL GETALLTABLEANSIDDL()",
				"CALL DESCRIBEOBJECT('Account')", "CALL SLEEP(1)",
				"CALL CONVERTLEAD(NULL, NULL, 'Closed - Converted', FALSE, '00Q0A0000000001', 'Lee Deal', FALSE, NULL, FALSE)",
				"CALL GETROWCOUNT('Account')", "CALL GETUPDATEDROWS('Lead', ?, ?)" + range,
				"DELETE FROM Opportunity WHERE Name = 'Lee Deal'", "CALL GETDELETED('Opportunity', ?, ?)" + range,
				"CALL GETTABLEANSIDDL('Lead')", "CALL GETTABLENATIVEDDL('Lead')", "!procedures");
		// ANSI and native texts; no table of the org is a custom object, so none supports DDL.
		assertFound("^STATUS\n6\n\\(1 rows\\)\nSTATUS\nCREATE TABLE Account \\(Id ID, .*Name TEXT\\(255\\) NOT NULL, .*PRIMARY KEY \\(Id\\).*\\)\n"
				+ "\\(1 rows\\)\nSTATUS\nCREATE TABLE Account \\(IsDeleted .*Name TEXT \\(255\\) REQUIRED, .*\\)\n\\(1 rows\\)\n"
				+ "TABLE_DEFINITION\n\\(0 rows\\)\n"
				+ "STATUS\n1\n\\(1 rows\\)\nSTATUS\n1\n\\(1 rows\\)\nACCOUNTID \\| CONTACTID \\| LEADID \\| OPPORTUNITYID \\| SUCCESS\n"
				+ "001\\w{15} \\| 003\\w{15} \\| 00Q0A0000000001UAA \\| 006\\w{15} \\| TRUE\n\\(1 rows\\)\nSTATUS\n7\n", out);
		// The converted lead is the one lead changed in the range; the deleted opportunity is the one from the conversion.
		assertFound("^Id \\| IsDeleted .*\n00Q0A0000000001UAA \\| .*\\| Closed - Converted \\|.*\\| true \\| .*\n\\(1 rows\\)", out);
		// Takes the opportunity id from the conversion row; (?s) lets .* cross lines. If there is
		// no match, the whole output is returned and the next assertion fails.
		String opportunity = out.replaceFirst("(?s).*00Q0A0000000001UAA \\| (006\\w{15}) \\| TRUE.*", "$1");
		assertFound("^ROWID \\| DELETEDATE\n" + opportunity + " \\| \\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z\n\\(1 rows\\)", out);
		// references whose child side has no name, and an int field's digits as its precision
		assertFound("^STATUS\nCREATE TABLE Lead \\(Id ID, .*NumberOfEmployees NUMBER\\(8,0\\), .*FOREIGN KEY \\(ConvertedAccountId\\) "
				+ "REFERENCES Account .*\\)\n\\(1 rows\\)\nSTATUS\nCREATE TABLE Lead \\(IsDeleted .*ConvertedAccountId REFERENCE T_LOOKUP Account, .*\\)\n", out);
		// (.*\n){7} skips seven procedure names between GETROWCOUNT and SLEEP, for 13 rows in all.
		assertFound("^Open Opportunities\nTESTMETADATAAPI\nDROPTABLE\nGETROWCOUNT\n(.*\n){7}SLEEP\n\\(13 rows\\)", out);
	}

	@Test
	public void errors() throws Exception {
		// Each CALL fails with its own error, and they are printed in this order.
		String out = run(properties(";EnableTestProcs=1"), "CALL GETROWCOUNT('NO_SUCH_TABLE')", "CALL GETUPDATEDROWS('Account')",
				"CALL NO_SUCH_PROCEDURE()", "CALL SLEEP(1, 2)", "CALL SLEEP('soon')");
		assertFound("^ERROR \\[42S02\\] \\(22\\) .*\nERROR \\[22004\\] \\(200\\) .*\n"
				+ "ERROR \\[42000\\] \\(340\\) .*NO_SUCH_PROCEDURE\nERROR \\[07001\\] \\(341\\) .*\nERROR \\[22018\\] \\(1200\\) .*soon", out);
		// Without EnableTestProcs only the two listed procedures appear.
		String plain = run(properties(""), "!procedures");
		assertTrue(plain, plain.contains("Accounts by Industry\nOpen Opportunities\n(2 rows)"));
		assertFalse(plain, plain.contains("GETROWCOUNT"));
	}
}
