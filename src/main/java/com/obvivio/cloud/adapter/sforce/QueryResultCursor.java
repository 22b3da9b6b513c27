/*
 * Walks query results row by row, fetching records by id in batches of at most 2000. setValues
 * supplies the ids, and each next call advances through the current batch, retrieving the next
 * non-empty batch when it runs out and passing each record to loadResult. Running out of ids, a
 * cancelled connection and close each call loadResult(null). Column metadata comes from an
 * explicit Column array when one was given, otherwise from the base row, and logging reuses one
 * string buffer.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ResultCursor;
import com.obvivio.cloud.adapter.ResultSetHandle;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryResultCursor extends AbstractSforceRow implements ResultCursor, ResultSetHandle {
    static String revision = "$Revision: #1 $";

    private List<SObject> records = PartnerClient.NO_RECORDS;

    private static final int BATCH_SIZE = 2000;

    /**
     * Index into ids of the first id not yet handed out in a batch.
     */
    private int batchOffset;

    private int batchCount;

    private Object[] ids;

    /**
     * Position of the current row in records; -1 so the first next moves to 0.
     */
    private int currentIndex = -1;

    private Column[] resultColumns;

    private int rowCount;

    private boolean exhausted;

    private boolean closed;

    private final FaultTranslator faultTranslator;

    /**
     * Comma-separated column names, passed to every retrieve call as the fields to fetch.
     */
    private final String columnList;

    private StringBuilder logBuffer;

    /**
     * Set only when FINER was enabled at construction; every log call checks it for null first.
     */
    private Logger logger;

    /**
     * Constructs a new result cursor.
     * 
     * @param sfConnection
     *            contains details of the Sforce connection.
     * @param type
     *            contains a ObjectTypeDescriptor;
     * @param results
     *            contains a list of results columns produced from the query
     *            (maybe null for updates)
     */
    QueryResultCursor(SforceAdapter sfConnection, ObjectTypeDescriptor type, ColumnDescriptor[] results,
            Column[] resultColumns) {
        super(sfConnection, type, results);

        this.resultColumns = resultColumns;
        faultTranslator = sfConnection.faultTranslator;
        logBuffer = new StringBuilder();
        // buildColumnList uses logBuffer as scratch space, so it runs before any logging;
        // logResultRow empties the buffer before reuse.
        columnList = buildColumnList();
        if (sfConnection.getLogger().isLoggable(Level.FINER)) {
            logger = sfConnection.getLogger();
        }

        if (logger != null && logger.isLoggable(Level.FINER)) {
            // debug support
            logResultRow();
        }
    }

    /**
     * Constructs a new result cursor.
     * 
     * @param sfConnection
     *            contains details of the Sforce connection.
     * @param query
     *            contains the query used to get the sforce response.
     */
    QueryResultCursor(SforceAdapter sfConnection, QueryDefinition query) {
        super(sfConnection, query);

        faultTranslator = sfConnection.faultTranslator;
        logBuffer = new StringBuilder();
        columnList = buildColumnList();
        if (sfConnection.getLogger().isLoggable(Level.FINER)) {
            logger = sfConnection.getLogger();
        }

        if (logger != null && logger.isLoggable(Level.FINER)) {
            // debug support
            logResultRow();
        }
    }

    private final String buildColumnList()
    {
        boolean first = true;
        for (int i = 0; i < columns.length; i++) {
            ColumnDescriptor descriptor = columns[i];
            if (!first) {
                logBuffer.append(",");
            }
            else {
                first = false;
            }
            logBuffer.append(descriptor.getName());
        }
        return logBuffer.toString();
    }

    /**
     * Returns the next batch of object ids to be retrieved.
     * 
     * @return object ids of the next batch
     */
    final List<String> nextBatch()
    {
        // Takes at most BATCH_SIZE ids from batchOffset and moves the offset past them; with 4500
        // ids, calls return 2000, 2000, then 500 ids, after which batchOffset equals ids.length.
        int len = ids.length - batchOffset;
        if (len > BATCH_SIZE) {
            len = BATCH_SIZE;
        }
        ArrayList<String> idList = new ArrayList<String>(len);
        for (int i = 0; i < len; i++) {
            idList.add((String) ids[i + batchOffset]);
        }
        batchOffset += len;
        return idList;
    }

    /**
     * Must come before next needs a batch, since next reads ids.length.
     */
    final void setValues(Object[] values)
      throws AdapterException
    {
        ids = values;
        loadResult(null);
    }

    @Override
    public void close()
      throws AdapterException
    {
        closed = true;
        loadResult(null);
    }

    public long getUpdateCount()
      throws AdapterException
    {
        return 0;
    }

    public boolean hasUpdates()
      throws AdapterException
    {
        return false;
    }

    public boolean next()
      throws AdapterException
    {
        // Once the end is reached, every later call returns false without touching the connection.
        if (exhausted) {
            // we have reached the end
            return false;
        }
        
        currentIndex++;

        // if we overflow this result packet
        if (currentIndex >= records.size()) {
            // Loops because a retrieve can return no records, so empty batches are skipped until
            // one has records or the ids run out. A cancelled connection ends the cursor the same
            // way as running out.
            do {
                // check whether more ids remain to be retrieved
                if (batchOffset < ids.length && !super.connection.isCanceled()) {
                    // retrieve the next set of rows
                    batchCount++;
                    if (logger != null && logger.isLoggable(Level.FINE)) {
                        logRetrieve();
                    }
                    List<String> idList = nextBatch();
    
                    records = super.connection.retrieveSObjects(super.metadata.getName(), columnList, idList);
                }
                else {
                    exhausted = true;
                    loadResult(null);
                    return false;
                }
            } while (records.size() == 0);
            // A new batch restarts reading at its first record.
            currentIndex = 0;
        }
        loadResult(records.get(currentIndex));
        rowCount++;
        
        // rowCount is already incremented, so the READ entry carries the 1-based number of the row
        // just loaded.
        if (logger != null && logger.isLoggable(Level.FINEST)) {
            logRead();
        }

        return true;
    }

    public ResultCursor getNestedCursor(int p)
      throws AdapterException
    {
        return null;
    }

    public int getNestedCount()
    {
        return 0;
    }

    private final void logResultRow()
    {
        logBuffer.setLength(0);
        appendResultRow(logBuffer);
        logger.finer(logBuffer.toString());
    }

    private final void appendResultRow(StringBuilder buffer)
    {
        buffer.append("RESULT(");
        buffer.append(super.metadata.getName());
        buffer.append(":");
        appendDescriptor(buffer);
        buffer.append(")");
    }

    private final void logRead()
    {
        logBuffer.setLength(0);
        logBuffer.append("READ(");
        logBuffer.append(super.metadata.getName());
        logBuffer.append(":");
        logBuffer.append(rowCount);
        appendValues(logBuffer);
        logBuffer.append(")");
        logger.finer(logBuffer.toString());
    }

    private final void logRetrieve()
    {
        logBuffer.setLength(0);
        logBuffer.append("RETRIEVE(");
        logBuffer.append(super.metadata.getName());
        logBuffer.append(":");
        logBuffer.append(batchCount);
        logBuffer.append(")");
        logger.fine(logBuffer.toString());
    }

    @Override
    final Column getColumn(int columnNumber)
    {
        // Explicit result columns, when given, take priority over the base row's columns for every
        // metadata getter.
        return resultColumns != null ? resultColumns[columnNumber] : super.getColumn(columnNumber);
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public boolean nextRow()
      throws AdapterException
    {
        return next();
    }

    public int getColumnType(int columnNumber)
    {
        return getColumn(columnNumber).getType();
    }

    public int getColumnPrecision(int columnNumber)
    {
        return getColumn(columnNumber).getPrecision();
    }

    public int getColumnScale(int columnNumber)
    {
        return getColumn(columnNumber).getScale();
    }

    public int getColumnDisplaySize(int columnNumber)
    {
        return getColumn(columnNumber).getDisplaySize();
    }

    public String getColumnName(int columnNumber)
    {
        if (resultColumns != null) {
            return resultColumns[columnNumber].getName();
        }
        else {
            return getColumn(columnNumber).getName();
        }
    }
}
