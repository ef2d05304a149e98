package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

/**
 * Dubbo calls per remote cluster (the environment id of the other side): count, errors, time.
 * Calls without a cluster id, or whose start was not recorded (start time 0), are left out.
 */
public class DubboClusterAggregator extends SinglePrimaryKeyAggregator<DefaultSectionStats> {

    @Override
    protected String primaryKey() {
        return "clusterId";
    }

    @Override
    protected Class<DefaultSectionStats> getValueType() {
        return DefaultSectionStats.class;
    }

    @Override
    public String getName() {
        return "cluster";
    }

    /**
     * A call ended (successful or not) after startTime (System.nanoTime()).
     */
    public void onComplete(long startTime, String clusterId) {
        if (!isEnable() || startTime <= 0 || StringUtils.isBlank(clusterId)) {
            return;
        }
        // No onStart is seen per cluster, so the running count is left alone.
        getValue(clusterId).onFinallyNoRunningCount(System.nanoTime() - startTime);
    }

    public void onError(Throwable throwable, long startTime, String clusterId) {
        if (!isEnable() || startTime <= 0 || StringUtils.isBlank(clusterId)) {
            return;
        }
        getValue(clusterId).onThrowable(throwable);
    }
}
