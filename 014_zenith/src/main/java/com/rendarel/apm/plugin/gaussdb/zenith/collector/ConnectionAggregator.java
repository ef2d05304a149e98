/*
 * Keeps one ConnectionTargetStats per connection target under the key column "connection".
 * GaussDbCollector looks entries up by the URL that getConnectionTarget resolves, or by the id as
 * text when no URL is found.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

/**
 * Stats per connection target, the JDBC URL (model "connection").
 */
public class ConnectionAggregator extends SinglePrimaryKeyAggregator<ConnectionTargetStats> {

    @Override
    public String getName() {
        return "connection";
    }

    @Override
    protected String primaryKey() {
        return "connection";
    }

    @Override
    protected Class<ConnectionTargetStats> getValueType() {
        return ConnectionTargetStats.class;
    }
}
