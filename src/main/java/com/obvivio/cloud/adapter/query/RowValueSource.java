/*
 * Declares index-based access to row values: a presence test, one value, or an array of values
 * read through an adapter.
 */
package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.error.AdapterException;

public interface RowValueSource {
    String revision = "$Revision: #1 $";

    boolean hasValue(int index);

    Object getValue(AbstractAdapter adapter, int index)
      throws AdapterException;

    Object[] getValues(AbstractAdapter adapter, int index)
      throws AdapterException;
}
