package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.Relationship;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Describes how a table and its referenced relationships are to be cached.
 */
public class CacheDefinition {

    static String revision = "$Revision: #2 $";

    // refresh modes
    final static int NO_REFRESH = 0;
    final static int REFRESH_ON_DEMAND = 1;
    final static int REFRESH_ON_CHANGE = 2;

    /** Cache persistence mode to use the default settings. */
    public final static int PERSIST_DEFAULT = 0;
    /** Cache persistence mode written as TEMPORARY. */
    public final static int PERSIST_TEMPORARY = 1;
    /** Cache persistence mode written as MEMORY. */
    public final static int PERSIST_MEMORY = 2;
    /** Cache persistence mode written as DISK. */
    public final static int PERSIST_DISK = 3;

    /** Initial condition value that uses the default settings. */
    public final static int INITIAL_CHECK_DEFAULT = 0;
    /** Initial condition value written as FIRSTUSE. */
    public final static int INITIAL_CHECK_FIRST_USE = 1;
    /** Initial condition value written as ONFIRSTCONNECT. */
    public final static int INITIAL_CHECK_ON_FIRST_CONNECT = 2;

    /** Refresh mode value to use default settings. */
    public final static int REFRESH_MODE_DEFAULT = 0;
    /** Refresh mode that reads the rows changed since the last load and keeps the server time it captures. */
    public final static int REFRESH_MODE_CAPTURE = 1;
    /** Refresh mode that adds the rows changed since the last load. */
    public final static int REFRESH_MODE_APPEND = 2;
    /** Refresh mode that drops the rows changed or deleted since the last load and reads them again. */
    public final static int REFRESH_MODE_INCREMENTAL = 3;
    /** Refresh mode that clears the cache and loads every row. */
    public final static int REFRESH_MODE_FULL = 4;

    /** Default interval between refreshes, in minutes (12 hours). */
    public final static int DEFAULT_REFRESH_INTERVAL = 12*60;

    /** Default persist mode. */
    private final static int DEFAULT_PERSIST_MODE = PERSIST_MEMORY;
    /** Default initial check setting. */
    private static int DEFAULT_INITIAL_CHECK = INITIAL_CHECK_FIRST_USE;
    /** Default refresh mode. */
    private static int DEFAULT_REFRESH_MODE = REFRESH_MODE_CAPTURE;
    /** Default call limit. */
    private static int DEFAULT_CALL_LIMIT = 0;

    CacheCondition condition;
    /** filter clause appended to the cache definition */
    String filter;
    /** interval between refreshes, in minutes; -1 for the default of 12 hours */
    private int refreshInterval = -1;
    /** interval between refreshes, in millisecs, default is 12 hours */
    private long refreshIntervalMillis = DEFAULT_REFRESH_INTERVAL * 60000L;
    /** the persistence mode of this cache */
    private int persistMode = PERSIST_DEFAULT;
    /** the initial check setting of this cache */
    private int initialCheck = INITIAL_CHECK_DEFAULT;
    /** the method used to refresh the cache */
    private int refreshMode = REFRESH_MODE_DEFAULT;
    /** the call limit; -1 if not set */
    private int callLimit = -1;
    /** referenced tables and their relationships */
    private HashMap<MetadataSet, Relationship> references;
    /** enabled setting for the cache */
    boolean enabled = true;
    /** cached table */
    MetadataSet table;

    /** Constructor. */
    CacheDefinition(MetadataSet table) {
        this.table = table;
    }

    /**
     * Changes remapped object references.
     */
    final void remap(MetadataMap mapping) {
        // Both the table and every reference are looked up again by name in the new mapping, so
        // only names carry over from the old metadata objects.
        table = mapping.getTableByName(table.getName());
        if (references != null) {
            // A fresh map is built instead of editing in place, because copies made by copy()
            // share the same map instance.
            HashMap<MetadataSet, Relationship> n
                    = new HashMap<MetadataSet, Relationship>();
            for (Iterator<Entry<MetadataSet, Relationship>> i = references.entrySet().iterator(); i.hasNext();) {
                Entry<MetadataSet, Relationship> entry = i.next();
                MetadataSet mdtab = entry.getKey();
                Relationship rel = entry.getValue();
                // If two old keys have the same name, they map to one new key, and the later entry
                // in iteration order wins.
                n.put(mapping.getTableByName(mdtab.getName()), mapping.getRelationshipByName(rel.getName()));
            }
            references = n;
        }
    }

    /**
     * Copies every setting except condition; the references map is shared with the copy, not
     * duplicated.
     */
    final CacheDefinition copy() {
        CacheDefinition re
                = new CacheDefinition(table);
        re.filter = filter;
        re.refreshInterval = refreshInterval;
        re.refreshIntervalMillis = refreshIntervalMillis;
        re.persistMode = persistMode;
        re.initialCheck = initialCheck;
        re.refreshMode = refreshMode;
        re.callLimit = callLimit;
        re.enabled = enabled;
        re.references = references;
        return re;
    }

    /**
     * Decides whether this definition must be rebuilt relative to d. Only disk persistence, filter
     * and references are checked; refresh interval, call limit, initial check, refresh mode and
     * enabled are not compared.
     */
    final boolean differsFrom(CacheDefinition d) {
        // The two effective modes are equal and one of them is DISK, so both caches persist to
        // disk.
        if (d.getEffectivePersistMode() == getEffectivePersistMode()
                && (d.getEffectivePersistMode() == PERSIST_DISK
                || getEffectivePersistMode() == PERSIST_DISK)) {
            // both saved on disk, always treated as different
            return true;
        }

        // check if different filters
        if (d.filter != filter && (filter == null || !filter.equals(d.filter))) {
            return true;
        }

        // check if different references
        if (d.references != references) {
            return true;
        }

        return false;
    }

    final void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    public int getRefreshMode() {
        return refreshMode;
    }

    /**
     * A stored 0 means "use default", which resolves to REFRESH_MODE_CAPTURE.
     */
    public int getEffectiveRefreshMode() {
        return refreshMode == REFRESH_MODE_DEFAULT
                ? DEFAULT_REFRESH_MODE
                : refreshMode;
    }

    final void setPersistMode(int persistMode) {
        this.persistMode = persistMode;
    }

    public int getPersistMode() {
        return persistMode;
    }

    /**
     * A stored PERSIST_DEFAULT resolves to PERSIST_MEMORY.
     */
    public int getEffectivePersistMode() {
        return persistMode == PERSIST_DEFAULT
                ? DEFAULT_PERSIST_MODE
                : persistMode;
    }

    final void setCallLimit(int call_limit) {
        this.callLimit = call_limit;
    }

    public int getCallLimit() {
        return callLimit;
    }

    /**
     * An unset limit (-1) resolves to 0, while an explicit 0 stays 0.
     */
    public int getEffectiveCallLimit() {
        return callLimit == -1
                ? DEFAULT_CALL_LIMIT
                : callLimit;
    }

    final void setInitialCheck(int initialCheck) {
        this.initialCheck = initialCheck;
    }

    final int getInitialCheck() {
        return initialCheck;
    }

    /**
     * INITIAL_CHECK_DEFAULT resolves to INITIAL_CHECK_FIRST_USE.
     */
    final int getEffectiveInitialCheck() {
        return initialCheck == INITIAL_CHECK_DEFAULT
                ? DEFAULT_INITIAL_CHECK
                : initialCheck;
    }

    /**
     * Keeps -1 as the stored value so the clause is omitted from the statement, but derives the
     * millisecond value from the 720-minute default. For example, -1 gives 43,200,000 ms and 30
     * gives 1,800,000 ms.
     */
    final void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        if (refreshInterval == -1) {
            refreshInterval = DEFAULT_REFRESH_INTERVAL;
        }
        refreshIntervalMillis = refreshInterval * 60000L;
    }

    final int getRefreshInterval() {
        return refreshInterval;
    }

    final int getEffectiveRefreshInterval() {
        return refreshInterval == -1
                ? DEFAULT_REFRESH_INTERVAL
                : refreshInterval;
    }

    final long getRefreshIntervalMillis() {
        return refreshIntervalMillis;
    }

    final HashMap<MetadataSet, Relationship> getReferences() {
        return references;
    }

    final void setReferences(HashMap<MetadataSet, Relationship> references) {
        this.references = references;
    }

    /**
     * The table is matched by identity, and referenced tables through the map's key lookup.
     */
    final boolean covers(MetadataSet target) {
        return (target == table)
                || (references != null && references.containsKey(target));
    }

    /**
     * Builds the text of a "cache &lt;tableName&gt;" definition.
     *
     * @param	name	the name of the target table
     */
    final String buildCreateStatement(String name) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("CREATE").append(' ')
                .append("CACHE").append(' ').append("ON").append(' ');

        sb.append(name);

        // An empty map still produces "REFERENCING ()"; only null omits the clause.
        if (references != null) {
            sb.append(' ').append("REFERENCING").append(' ').append("(");
            boolean first = true;
            // HashMap iteration order is not fixed, so the order of the referenced pairs in the
            // text can vary.
            for (Iterator<Entry<MetadataSet, Relationship>> i = references.entrySet().iterator(); i.hasNext();) {
                Entry<MetadataSet, Relationship> entry = i.next();
                MetadataSet mdtab = entry.getKey();
                Relationship rel = entry.getValue();
                if (!first) {
                    sb.append(", ");
                } else {
                    first = false;
                }
                String sname = mdtab.getName();
                // Each table and relationship name is quoted separately, only when SqlNames says
                // it must be.
                boolean quote = SqlNames.needsQuotes(sname);
                if (quote) {
                    sb.append("\"");
                }
                sb.append(sname);
                if (quote) {
                    sb.append("\"");
                }

                sb.append(".");

                sname = rel.getName();
                quote = SqlNames.needsQuotes(sname);
                if (quote) {
                    sb.append("\"");
                }
                sb.append(sname);
                if (quote) {
                    sb.append("\"");
                }
            }
            sb.append(")");
        }

        int x = getRefreshInterval();
        // -1 means unset; any other value, including 0, is written in minutes.
        if (x != -1) {
            sb.append(' ').append("REFRESH_INTERVAL").append(' ')
                    .append(x).append(' ').append("M");
        }

        x = getInitialCheck();
        // Any non-zero value other than ONFIRSTCONNECT is written as FIRSTUSE.
        if (x != INITIAL_CHECK_DEFAULT) {
            sb.append(' ').append("INITIAL_CHECK").append(' ');
            if (x == INITIAL_CHECK_ON_FIRST_CONNECT) {
                sb.append("ONFIRSTCONNECT");
            } else // INITIAL_CHECK_FIRST_USE
            {
                sb.append("FIRSTUSE");
            }
        }

        x = getPersistMode();
        if (x != PERSIST_DEFAULT) {
            sb.append(' ').append("PERSIST").append(' ');
            if (x == PERSIST_TEMPORARY) {
                sb.append("TEMPORARY");
            } else if (x == PERSIST_DISK) {
                sb.append("DISK");
            } else {
                sb.append("MEMORY");
            }
        }

        if (!enabled) {
            sb.append(' ').append("ENABLED").append(' ').append("FALSE");
        }

        x = getCallLimit();
        // An explicit 0 is written; only -1 is omitted.
        if (x != -1) {
            sb.append(' ').append("CALL_LIMIT").append(' ').append(x);
        }

        x = getRefreshMode();
        if (x != REFRESH_MODE_DEFAULT) {
            sb.append(' ').append("REFRESH_MODE").append(' ');
            // The refresh mode is written as its plain number.
            sb.append(x);
        }

        if (filter != null) {
            sb.append(' ').append("FILTER").append(' ').append("(");
            // The filter text goes inside the parentheses verbatim, without quoting or escaping.
            sb.append(filter);
            sb.append(")");
        }

        return sb.toString();
    }

    /** Returns the table associated with this definition. */
    public MetadataSet getTable() {
        return table;
    }
}
