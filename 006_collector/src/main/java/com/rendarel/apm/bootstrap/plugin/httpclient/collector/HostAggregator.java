package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;

import java.util.Arrays;
import java.util.List;

/**
 * Calls per called environment (or host, when the callee named none) and host.
 */
public class HostAggregator extends MultiPrimaryKeyAggregator<InvocationStats> {

    @Override
    public String getName() {
        return "host";
    }

    @Override
    protected Class<InvocationStats> getValueType() {
        return InvocationStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("envId", "host");
    }

    /**
     * Counts one finished call that started at startNanos (System.nanoTime()); a call without a
     * start time is not counted.
     */
    public void onResponseClose(String envId, Long startNanos, Boolean error, String host) {
        if (!isEnable || startNanos == null) {
            return;
        }
        InvocationStats stats = getValue(envId, String.valueOf(host));
        stats.onFinallyNoRunningCount(System.nanoTime() - startNanos);
        if (Boolean.TRUE.equals(error)) {
            stats.incrementErrorCount();
        }
    }
}
