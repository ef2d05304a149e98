package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts responses per url and status code.
 */
public class DefaultStatusCodeAggregator extends MultiPrimaryKeyAggregator<DefaultStatusCodeAggregator.CodeStats> {

    @Override
    public String getName() {
        return "statusCode";
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("url", "code");
    }

    @Override
    protected Class<CodeStats> getValueType() {
        return CodeStats.class;
    }

    public void onStatusCode(String url, int code) {
        if (!isEnable) {
            return;
        }
        getValue(url, String.valueOf(code)).count.incrementAndGet();
    }

    public static class CodeStats implements StatsBase {

        private final AtomicLong count = new AtomicLong();

        private long countOld;

        @Override
        public MonitorDataRow getStatus() {
            MonitorDataRow row = new MonitorDataRow();
            row.put("count", count.get());
            return row;
        }

        /**
         * Responses since the last harvest, or null when none.
         */
        public synchronized MonitorDataRow harvest() {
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
