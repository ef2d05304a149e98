/*
 * Keeps per-cluster request counters under a cluster key that defaults to "user" when none is
 * given. onStart raises the running count and the concurrency peak, and onFinally lowers it again.
 * onFinally also adds the invoke count, total time, max time, errors and a status-class tally.
 * Each onStart must be paired with an onFinally for the same key, or the running count never
 * returns to zero. Counters come from getValue in the single-key base class.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;

import java.util.List;
import java.util.Map;

public class UrlUserAggregator extends SinglePrimaryKeyAggregator<UrlUserStats> {

    @Override
    public String getName() {
        return "user";
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        // Returns null, so this aggregator supplies no regrouped rows after harvest.
        return null;
    }

    @Override
    protected Class<UrlUserStats> getValueType() {
        return UrlUserStats.class;
    }

    public void onStart(String clusterId){
        if (clusterId == null){
            clusterId = "user";
        }
        UrlUserStats value = getValue(clusterId);
        // incrementAndGet yields the new running count, which is offered as the concurrency peak;
        // three overlapping requests put 3 forward.
        ConcurrentUtil.setMaxValue(value.getConcurrentMax(),value.getRunningCount().incrementAndGet());
    }

    public void onFinally(long t, int code, String clusterId, boolean hasError) {
        if (clusterId == null){
            clusterId = "user";
        }
        // The null check above keeps this lookup on the same "user" key onStart used for a null
        // cluster.
        UrlUserStats value = getValue(clusterId);
        value.getInvokeCount().incrementAndGet();
        value.getTotalTime().addAndGet(t);
        // Offers this request's time as the new max, the same way onStart offers the running
        // count.
        ConcurrentUtil.setMaxValue(value.getMaxTime(), t);
        value.getRunningCount().decrementAndGet();
        if (hasError){
            value.getErrorCount().incrementAndGet();
        }
        // Codes below 100, or of 600 or more, fall into no status bucket.
        if (code < 100){
            return;
        } else if (code < 200){
            value.getTotal1xxCount().incrementAndGet();
        } else if (code < 300){
            value.getTotal2xxCount().incrementAndGet();
        } else if (code < 400){
            value.getTotal3xxCount().incrementAndGet();
        } else if (code < 500){
            value.getTotal4xxCount().incrementAndGet();
        } else if (code < 600){
            value.getTotal5xxCount().incrementAndGet();
        }
    }

    @Override
    protected String primaryKey() {
        // Names the key whose values, the cluster ids passed to getValue, separate the rows.
        return "clusterId";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }
}
