/*
 * Counts Dubbo calls per pair of method and code. onFinally increments the atomic counter that
 * getValue returns for the pair. getStatus reports the running total, while harvest reports only
 * what was added since the previous harvest.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.plugin.dubbo.collector.constant.DubboTags;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dubbo calls per method and result code ("success" / "failure").
 */
public class DubboResultCodeAggregator extends MultiPrimaryKeyAggregator<DubboResultCodeAggregator.CodeCount> {

    @Override
    protected int primaryKeyLength() {
        // Must equal the number of names that primaryKey returns.
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(DubboTags.method.name(), "code");
    }

    @Override
    protected Class<CodeCount> getValueType() {
        return CodeCount.class;
    }

    @Override
    public String getName() {
        return "resultCode";
    }

    public void onFinally(String method, String code) {
        if (!isEnable()) {
            return;
        }
        getValue(method, code).count.incrementAndGet();
    }

    /**
     * Calls counted since the last harvest (no row when none).
     */
    public static class CodeCount implements StatsBase {

        private final AtomicLong count = new AtomicLong();

        /**
         * Read and written only inside the synchronized harvest.
         */
        private long countOld;

        @Override
        public MonitorDataRow getStatus() {
            MonitorDataRow row = new MonitorDataRow();
            row.put("count", count.get());
            return row;
        }

        @Override
        public synchronized MonitorDataRow harvest() {
            // The counter is read once, so increments that arrive after this read are counted by
            // the next harvest. For example, if the last harvest saw 10 and the count is now 13,
            // the row shows 3 and countOld becomes 13. With no new calls, harvest returns null.
            long now = count.get();
            if (now == countOld) {
                return null;
            }
            MonitorDataRow row = new MonitorDataRow();
            row.put("count", now - countOld);
            countOld = now;
            return row;
        }
    }
}
