/*
 * Keeps one ExceptionStats per thrown class: onThrowable raises its running count and overwrites
 * the stored message, getStatus reports the totals, and harvest reports only the growth since the
 * previous harvest, with countOld as the mark. The counters are atomic, so throwing threads take
 * no lock, while harvest is synchronized because it reads and then moves countOld.
 */
package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Counts exceptions per exception class ("exceptionType"), with the last message seen.
 */
public class DefaultExceptionAggregator extends SinglePrimaryKeyAggregator<DefaultExceptionAggregator.ExceptionStats> {

    @Override
    public String getName() {
        return "exception";
    }

    @Override
    protected String primaryKey() {
        return "exceptionType";
    }

    @Override
    protected Class<ExceptionStats> getValueType() {
        return ExceptionStats.class;
    }

    public void onThrowable(Throwable t) {
        // Null throwables, and any throwable while isEnable is false, record nothing.
        if (t == null || !isEnable) {
            return;
        }
        // Keyed by the fully qualified class name, so two classes with the same simple name stay
        // apart.
        ExceptionStats stats = getValue(t.getClass().getName());
        stats.count.incrementAndGet();
        // Last writer wins: with several threads the message kept is whichever set ran last, and
        // it may be null.
        stats.message.set(t.getMessage());
    }

    public static class ExceptionStats implements StatsBase {

        private final AtomicLong count = new AtomicLong();

        private final AtomicReference<String> message = new AtomicReference<String>();

        private long countOld;

        @Override
        public MonitorDataRow getStatus() {
            MonitorDataRow row = new MonitorDataRow();
            row.put("count", count.get());
            row.put("message", message.get());
            return row;
        }

        /**
         * Exceptions since the last harvest, or null when none.
         */
        public synchronized MonitorDataRow harvest() {
            long now = count.get();
            if (now == countOld) {
                return null;
            }
            MonitorDataRow row = new MonitorDataRow();
            row.put("count", now - countOld);
            row.put("message", message.get());
            countOld = now;
            return row;
        }
    }
}
