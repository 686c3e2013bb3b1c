/*
 * Checks the in-memory Persistence against a four-table data set loaded once before all tests. It
 * covers how Criteria comparators match, how a DataObject finds related rows (the act of a policy,
 * the rule and policy of an act), and that edits to a fetched DataObject reach the store only on
 * update. The tests share the loaded tables. Only the update test changes anything, and it touches
 * only TNote, which no other test reads.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The store rules the jobs rest on: comparators, related rows and writing back. */
class PersistenceRulesTest
{
	@BeforeAll
	static void load() throws Exception
	{
		// TAct links policy 1 to rule 100 and policy 2 to rule 101. TNote reuses the ids 100 and
		// 101 but is a table of its own.
		String data = "{\"TPolicy\": {\"COLUMNS\": [\"POLICY_ID\", \"NAME\", \"ENABLED\"], \"ROWS\": [[1, \"First\", true], [2, \"Second\", false]]},"
				+ "\"TAct\": {\"COLUMNS\": [\"ACT_ID\", \"POLICY_ID\", \"RULE_ID\"], \"ROWS\": [[10, 1, 100], [11, 2, 101]]},"
				+ "\"TRule\": {\"COLUMNS\": [\"RULE_ID\", \"RULE_NAME\"], \"ROWS\": [[100, \"Guest Disabled\"], [101, \"Admins\"]]},"
				+ "\"TNote\": {\"COLUMNS\": [\"NOTE_ID\", \"TEXT\"], \"ROWS\": [[100, \"old\"], [101, \"Admins\"]]}}";
		Persistence.loadData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static int count(String table, Criteria criteria) throws Exception
	{
		return Persistence.getInstance().get(table, criteria).size(table);
	}

	@Test
	void comparators() throws Exception
	{
		// Comparator 0 matches equal values and 8 matches any value in the array. A string "true"
		// matches the boolean column.
		assertEquals(1, count("TPolicy", new Criteria(Column.getColumn("TPolicy", "POLICY_ID"), 1, 0)));
		assertEquals(1, count("TPolicy", new Criteria(Column.getColumn("TPolicy", "ENABLED"), "true", 0)));
		assertEquals(2, count("TPolicy", new Criteria(Column.getColumn("TPolicy", "NAME"), new String[]{"First", "Second"}, 8)));
		// Comparator 12 finds "guest" in "Guest Disabled" only when the fourth argument is false;
		// by default it is case sensitive.
		assertEquals(1, count("TRule", new Criteria(Column.getColumn("TRule", "RULE_NAME"), "guest", 12, false)));
		assertEquals(0, count("TRule", new Criteria(Column.getColumn("TRule", "RULE_NAME"), "guest", 12)));
		// A null value with comparator 0 matches no row, not even a row whose NAME is set.
		assertEquals(0, count("TPolicy", new Criteria(Column.getColumn("TPolicy", "NAME"), null, 0)));
		Criteria firstOrAdmins = new Criteria(Column.getColumn("TRule", "RULE_ID"), 100, 0).or(new Criteria(Column.getColumn("TRule", "RULE_NAME"), "Admins", 0));
		// The or-combined criteria match rule 100 by id and rule 101 by name. Adding RULE_ID 5
		// with and leaves no row.
		assertEquals(2, count("TRule", firstOrAdmins));
		assertEquals(0, count("TRule", firstOrAdmins.and(new Criteria(Column.getColumn("TRule", "RULE_ID"), 5, 0))));
	}

	@Test
	void relatedRows() throws Exception
	{
		DataObject all = new DataObject();
		for (String table : List.of("TPolicy", "TAct", "TRule")) {
			Persistence.getInstance().get(table, null).getRows(table).forEachRemaining(r -> all.addLoadedRow((Row) r));
		}
		Row policy = all.getRow("TPolicy", new Criteria(Column.getColumn("TPolicy", "POLICY_ID"), 2, 0));
		Row act = all.getRow("TAct", policy);
		// Integers from the loaded JSON come back as Long, hence 11L.
		assertEquals(11L, act.get("ACT_ID"));
		assertEquals("Admins", all.getRow("TRule", act).get("RULE_NAME"));
		assertEquals(2L, all.getRow("TPolicy", act).get("POLICY_ID"));
		assertNull(all.getRow("TAct", (Row) null));

		// Starting from policy 2, the branch keeps only its own rows: policy 2, act 11 and rule
		// 101.
		DataObject branch = all.getDataObject(all.getTableNames(), policy);
		assertEquals(1, branch.size("TPolicy"));
		assertEquals(1, branch.size("TAct"));
		assertEquals(101L, branch.getFirstRow("TRule").get("RULE_ID"));
	}

	@Test
	void updateWritesAddedChangedAndDeletedRows() throws Exception
	{
		DataObject rules = Persistence.getInstance().get("TNote", null);
		Row added = new Row("TNote");
		added.set("TEXT", "Password Never Expires");
		rules.addRow(added);
		// addRow fills the missing NOTE_ID with 102, one past the largest existing id, 101.
		assertEquals(102L, added.get("NOTE_ID"));
		Row changed = rules.getRow("TNote", new Criteria(Column.getColumn("TNote", "NOTE_ID"), 101, 0));
		changed.set("TEXT", "Domain Admins");
		rules.updateRow(changed);
		rules.deleteRows("TNote", new Criteria(Column.getColumn("TNote", "NOTE_ID"), 100, 0));
		// deleteRows affects only the fetched DataObject, so the store still counts note 100.
		assertEquals(1, count("TNote", new Criteria(Column.getColumn("TNote", "NOTE_ID"), 100, 0)), "a copy until update");

		Persistence.getInstance().update(rules);
		assertEquals(0, count("TNote", new Criteria(Column.getColumn("TNote", "NOTE_ID"), 100, 0)));
		assertEquals(1, count("TNote", new Criteria(Column.getColumn("TNote", "TEXT"), "Domain Admins", 0)));
		assertNotNull(Persistence.getInstance().get("TNote", new Criteria(Column.getColumn("TNote", "NOTE_ID"), 102, 0)).getFirstRow("TNote"));
		// After update, note 100 is gone, 101 is changed and 102 is added, leaving two rows.
		assertEquals(2, count("TNote", null));
	}
}
