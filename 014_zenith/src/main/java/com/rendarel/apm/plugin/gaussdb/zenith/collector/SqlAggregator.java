/*
 * Keeps one SqlStats per SQL text under the key column "sql". GaussDbCollector.onStart looks
 * entries up by the statement's SQL string as it is given.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

/**
 * Stats per SQL text (model "sql").
 */
public class SqlAggregator extends SinglePrimaryKeyAggregator<SqlStats> {

    @Override
    public String getName() {
        return "sql";
    }

    @Override
    protected String primaryKey() {
        return "sql";
    }

    @Override
    protected Class<SqlStats> getValueType() {
        return SqlStats.class;
    }
}
