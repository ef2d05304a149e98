/*
 * Buckets responses by the hundreds digit of the code and hands the caller the StatusCodeStats to
 * update.
 */
package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

/**
 * Served responses per status group ("2xx", "4xx", ...).
 */
public class UrlStatusGroupAggregator extends SinglePrimaryKeyAggregator<StatusCodeStats> {

    @Override
    public String getName() {
        return "statusGroup";
    }

    @Override
    protected String primaryKey() {
        return "statusGroup";
    }

    @Override
    protected Class<StatusCodeStats> getValueType() {
        return StatusCodeStats.class;
    }

    public StatusCodeStats onCode(int code) {
        // Integer division: 404 gives "4xx", 200 gives "2xx".
        return getValue((code / 100) + "xx");
    }
}
