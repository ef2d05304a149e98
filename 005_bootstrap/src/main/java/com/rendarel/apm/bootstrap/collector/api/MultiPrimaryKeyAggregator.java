package com.rendarel.apm.bootstrap.collector.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Values keyed by several columns (primaryKey() names them).
 */
public abstract class MultiPrimaryKeyAggregator<T extends StatsBase> extends AbstractPrimaryKeyValueAggregator<T> {

    protected abstract int primaryKeyLength();

    protected abstract List<String> primaryKey();

    @Override
    protected List<String> keyColumns() {
        return primaryKey();
    }

    /**
     * The key columns of every value held (null when none).
     */
    public List<MonitorDataRow> dump() {
        if (valueStats.isEmpty()) {
            return null;
        }
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        for (PrimaryKey key : valueStats.keySet()) {
            rows.add(withKey(new MonitorDataRow(), key));
        }
        return rows;
    }
}
