/*
 * Queued table operation that holds a list of values for one table. The constructor copies the
 * given list, and merge appends another op's values to it, so one executeList call covers both.
 */
package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.ValueList;

class ColumnListOp extends TableOp {

    final ValueList values;

    ColumnListOp(SqlTable table, ValueList values) {
        super(3, table);

        // Copying means merges never change the caller's list.
        this.values = new ValueList();
        int l = values.size();
        for (int i = 0; i < l; i++) {
            this.values.add(values.get(i));
        }
    }

    @Override
    final AdapterException[] execute(SqlClient client)
            throws AdapterException {
        return table.executeList(client, values);
    }

    @Override
    final TableOp merge(TableOp o) {
        ValueList v = ((ColumnListOp) o).values;
        int l = v.size();
        for (int i = 0; i < l; i++) {
            values.add(v.get(i));
        }
        return this;
    }
}
