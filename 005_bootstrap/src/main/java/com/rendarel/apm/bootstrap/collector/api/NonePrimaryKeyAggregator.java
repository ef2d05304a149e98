/*
 * Reports a single row per call, built by constructItemRow: harvest puts it into a list that is
 * empty when the row is null, getStatus ignores its key argument, and getAllStatus reuses harvest,
 * so each call builds a fresh row.
 */
package com.rendarel.apm.bootstrap.collector.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A model without keys: each harvest reports the one row constructItemRow builds.
 */
public abstract class NonePrimaryKeyAggregator extends AbstractAggregator {

    public abstract MonitorDataRow constructItemRow();

    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        MonitorDataRow row = constructItemRow();
        if (row != null) {
            rows.add(row);
        }
        return rows;
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKey) {
        // The key map is ignored and may be null.
        return constructItemRow();
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        return harvest();
    }
}
