/*
 * Queued table operation that runs a batch of keys against a table with a key spec and an array of
 * flags. Both constructors copy the caller's keys into a fresh list. sameAs accepts another op
 * only when its flag array matches element by element, and merge then appends that op's keys, so
 * one execute call handles both.
 */
package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.KeySpec;
import com.obvivio.cloud.error.AdapterException;

class ColumnKeyOp extends TableOp {

    /**
     * Keys.
     */
    final KeyList keys;

    /**
     * Key spec.
     */
    final KeySpec keySpec;

    /**
     * Flags.
     */
    final boolean[] flags;

    ColumnKeyOp(SqlTable table, KeyList keys, KeySpec keySpec, boolean[] flags) {
        super(1, table);

        this.keySpec = keySpec;
        // Copying keeps merges into this op from changing the caller's list.
        this.keys = new KeyList(3);
        for (KeyNode p = keys.head; p != null; p = p.next) {
            this.keys.add(p.value);
        }
        this.flags = flags;
    }

    ColumnKeyOp(SqlTable table, Object[] keys, KeySpec keySpec, boolean[] flags) {
        super(1, table);

        this.keySpec = keySpec;
        this.keys = new KeyList(3);
        this.keys.addAll(keys);
        this.flags = flags;
    }

    @Override
    final AdapterException[] execute(SqlClient client)
            throws AdapterException {
        return table.executeKeys(client, keys, keySpec, flags);
    }

    @Override
    final boolean sameAs(TableOp o) {
        if (super.sameAs(o)) {
            // This cast throws ClassCastException if TableOp.sameAs accepts an op of another
            // class.
            ColumnKeyOp colOP = (ColumnKeyOp) o;
            // Arrays of different lengths never match; e.g. {true,false} matches {true,false} but
            // not {true,true}.
            if (flags.length == colOP.flags.length) {
                for (int i = 0; i < flags.length; i++) {
                    if (flags[i] != colOP.flags[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    final TableOp merge(TableOp o) {
        // Keys from o are appended after this op's own; keySpec and flags remain this op's, and o
        // is left unchanged.
        KeyList v = ((ColumnKeyOp) o).keys;
        for (KeyNode p = v.head; p != null; p = p.next) {
            keys.add(p.value);
        }
        return this;
    }
}
