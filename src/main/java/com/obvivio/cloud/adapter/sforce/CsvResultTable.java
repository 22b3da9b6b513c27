/*
 * In-memory result set for parsed CSV. Rows are appended with addRow, which checks each row's
 * field count and tracks the longest value per column as that column's width. Rows are then read
 * forward with nextRow and getValue. Every column reports VARCHAR with zero scale and precision,
 * and rewind resets the cursor so the rows can be read again.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ResultSetHandle;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.sql.Types;
import java.util.ArrayList;

/**
 * A result set holding the rows read by the {@link CsvParser}.
 *
 * @see CsvParser
 */
public class CsvResultTable implements ResultSetHandle
{
    static String revision = "$Revision: #1 $";

    private final ArrayList<String []> rows = new ArrayList<String []>();
    private final FaultTranslator faultTranslator;

    private final String [] columnNames;
    private final int columnCount;
    /**
     * Longest non-null value length seen per column; starts at 0 and is raised to a default by
     * fillDefaultWidths for columns that never grew.
     */
    private final int [] columnWidths;

    /**
     * Index of the row the next call to nextRow will return.
     */
    int rowIndex;
    String [] currentRow;

    CsvResultTable(String [] columnNames, FaultTranslator faultTranslator)
    {
        this.columnNames = columnNames;
        this.faultTranslator = faultTranslator;
        this.columnCount = columnNames.length;
        this.columnWidths = new int [columnCount];
    }

    final void addRow(String [] row) throws AdapterException
    {
        // A row whose field count differs from the header fails with error code 5 and is not
        // stored.
        if (row.length != columnCount)
            throw ErrorCodes.error(5);

        for (int i = 0; i < columnCount; i++)
        {
            String value = row [i];
            if (value != null)
            {
                int length = value.length();
                // Example: values "ab", null and "abcd" in one column leave its width at 4; null
                // values never count toward the width.
                if (length >= columnWidths [i])
                    columnWidths [i] = length;
            }
        }
        rows.add(row);
    }

    final void fillDefaultWidths() throws AdapterException
    {
        // Columns still at width 0 (every value null or empty) get width 4 so none is reported
        // with zero width.
        final int DEFAULT_WIDTH = 4;

        for (int i = 0; i < columnCount; i++)
        {
            if (columnWidths [i] == 0)
                columnWidths [i] = DEFAULT_WIDTH;
        }
    }

    public void rewind() throws AdapterException
    {
        rowIndex = 0;
        currentRow = null;
    }

    public Object getValue(int columnIndex) throws AdapterException
    {
        // Valid only after nextRow has returned true; currentRow is null before the first row and
        // after rewind.
        return currentRow [columnIndex];
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public String getColumnName(int columnIndex)
    {
        return columnNames [columnIndex];
    }

    public int getColumnScale(int columnIndex)
    {
        return 0;
    }

    public int getColumnPrecision(int columnIndex)
    {
        return 0;
    }

    public int getColumnWidth(int columnIndex)
    {
        return columnWidths [columnIndex];
    }

    public int getColumnType(int columnIndex)
    {
        // Everything returned as String
        return Types.VARCHAR;
    }

    public boolean nextRow() throws AdapterException
    {
        // Returns false once every row has been consumed, leaving currentRow on the last row.
        if (rowIndex >= rows.size())
            return false;
        currentRow = rows.get(rowIndex);
        rowIndex++;
        return true;
    }
}
