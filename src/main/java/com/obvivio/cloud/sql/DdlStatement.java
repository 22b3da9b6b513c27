package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.FieldMetadataBase;
import com.obvivio.cloud.adapter.metadata.MetadataObject;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.util.ArrayList;

/**
 * Runs CREATE TABLE t (coldef, ...), ALTER TABLE t ADD [COLUMN] coldef and DROP TABLE t through
 * the adapter. A coldef is a name followed by what the adapter's field reads (parseDefinition);
 * CREATE TABLE also takes the constraints that a table's ANSI definition writes after its
 * columns: PRIMARY KEY (c), UNIQUE (c) and FOREIGN KEY (c) REFERENCES t [(c)].
 */
final class DdlStatement
{
	static void execute(AbstractAdapter adapter, String sql) throws AdapterException
	{
		SqlTokens tokens = new SqlTokens(sql);
		String verb = tokens.nextToken();
		boolean create = verb.equals("CREATE"); //$NON-NLS-1$
		tokens.expectToken("TABLE"); //$NON-NLS-1$
		tokens.nextName();
		MetadataObject table = adapter.defineTable(tokens.asWritten(), create);
		if (verb.equals("DROP")) { //$NON-NLS-1$
			tokens.expectToken(""); //$NON-NLS-1$
			adapter.dropTable(table);
			return;
		}
		ErrorCodes.check(create || verb.equals("ALTER"), 11, verb); //$NON-NLS-1$
		if (create) {
			tokens.expectToken("("); //$NON-NLS-1$
		} else {
			tokens.expectToken("ADD"); //$NON-NLS-1$
			tokens.acceptToken("COLUMN"); //$NON-NLS-1$
		}
		ArrayList<FieldMetadataBase> fields = new ArrayList<FieldMetadataBase>();
		ArrayList<String> names = new ArrayList<String>();
		do {
			String name = tokens.nextName();
			if (create && !tokens.isQuoted() && (name.equals("PRIMARY") //$NON-NLS-1$
					|| name.equals("UNIQUE") || name.equals("FOREIGN"))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!name.equals("UNIQUE")) { //$NON-NLS-1$
					tokens.expectToken("KEY"); //$NON-NLS-1$
				}
				tokens.expectToken("("); //$NON-NLS-1$
				int index = names.indexOf(tokens.nextName());
				ErrorCodes.check(index >= 0, 11, tokens.asWritten());
				tokens.expectToken(")"); //$NON-NLS-1$
				if (name.equals("UNIQUE")) { //$NON-NLS-1$
					fields.get(index).applyUnique();
				} else if (name.equals("FOREIGN")) { //$NON-NLS-1$
					tokens.expectToken("REFERENCES"); //$NON-NLS-1$
					tokens.nextName();
					fields.get(index).linkReference(adapter.defineTable(tokens.asWritten(), false));
					if (tokens.acceptToken("(")) { //$NON-NLS-1$
						tokens.nextName();
						tokens.expectToken(")"); //$NON-NLS-1$
					}
				}
			} else {
				FieldMetadataBase field = adapter.newField();
				field.parseDefinition(adapter, table, tokens.asWritten(), tokens);
				fields.add(field);
				names.add(name);
			}
		} while (create && tokens.acceptToken(",")); //$NON-NLS-1$
		if (create) {
			tokens.expectToken(")"); //$NON-NLS-1$
		}
		tokens.expectToken(""); //$NON-NLS-1$
		for (FieldMetadataBase field : fields) {
			field.prepareLookup(adapter);
			field.validateCustom();
		}
		adapter.defineFields(table, fields, create);
	}
}
