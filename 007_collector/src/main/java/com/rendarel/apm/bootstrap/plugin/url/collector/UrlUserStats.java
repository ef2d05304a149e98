/*
 * Per-cluster counters that request handlers update through the AtomicLong getters. getStatus
 * reports running totals and changes nothing. harvest reports only what changed since its previous
 * call, with times turned from nanoseconds into milliseconds, and it restarts the per-period
 * peaks.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Requests served for one calling cluster: counts, time, errors and status classes, plus the
 * running and peak concurrent requests.
 */
public class UrlUserStats implements StatsBase {

    /**
     * Order must match the counters() array, since both harvest and getStatus pair the names and
     * values by index; index 1 is the one that harvest converts to milliseconds.
     */
    private static final String[] COUNTERS = {"invokeCount", "totalTime", "errorCount", "total1xxCount",
        "total2xxCount", "total3xxCount", "total4xxCount", "total5xxCount"};

    private final AtomicLong invokeCount = new AtomicLong();

    private final AtomicLong totalTime = new AtomicLong();

    /**
     * A per-period peak: harvest reports it and resets it to 0, so it is not in COUNTERS.
     */
    private final AtomicLong maxTime = new AtomicLong();

    /**
     * A gauge of requests in flight; harvest reports it but never resets it.
     */
    private final AtomicLong runningCount = new AtomicLong();

    /**
     * Peak of runningCount within the current period.
     */
    private final AtomicLong concurrentMax = new AtomicLong();

    private final AtomicLong errorCount = new AtomicLong();

    private final AtomicLong total1xxCount = new AtomicLong();

    private final AtomicLong total2xxCount = new AtomicLong();

    private final AtomicLong total3xxCount = new AtomicLong();

    private final AtomicLong total4xxCount = new AtomicLong();

    private final AtomicLong total5xxCount = new AtomicLong();

    /**
     * Counter values at the last harvest, indexed like COUNTERS and kept in raw units. They start
     * at 0, so the first harvest reports the whole totals.
     */
    private final long[] old = new long[COUNTERS.length];

    public AtomicLong getInvokeCount() {
        return invokeCount;
    }

    /**
     * Nanoseconds.
     */
    public AtomicLong getTotalTime() {
        return totalTime;
    }

    /**
     * Nanoseconds.
     */
    public AtomicLong getMaxTime() {
        return maxTime;
    }

    public AtomicLong getRunningCount() {
        return runningCount;
    }

    public AtomicLong getConcurrentMax() {
        return concurrentMax;
    }

    public AtomicLong getErrorCount() {
        return errorCount;
    }

    public AtomicLong getTotal1xxCount() {
        return total1xxCount;
    }

    public AtomicLong getTotal2xxCount() {
        return total2xxCount;
    }

    public AtomicLong getTotal3xxCount() {
        return total3xxCount;
    }

    public AtomicLong getTotal4xxCount() {
        return total4xxCount;
    }

    public AtomicLong getTotal5xxCount() {
        return total5xxCount;
    }

    private long[] counters() {
        return new long[] {invokeCount.get(), totalTime.get(), errorCount.get(), total1xxCount.get(),
            total2xxCount.get(), total3xxCount.get(), total4xxCount.get(), total5xxCount.get()};
    }

    /**
     * Everything here is cumulative, with times still in nanoseconds, and the harvest baseline is
     * not touched.
     */
    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = new MonitorDataRow();
        long[] now = counters();
        for (int i = 0; i < now.length; i++) {
            row.put(COUNTERS[i], now[i]);
        }
        row.put("maxTime", maxTime.get());
        row.put("runningCount", runningCount.get());
        row.put("concurrentMax", concurrentMax.get());
        return row;
    }

    /**
     * What changed since the last harvest (times in ms), or null when no request ended.
     */
    public synchronized MonitorDataRow harvest() {
        long[] now = counters();
        // An unchanged invokeCount ends the period with no row, even if errors or the running
        // count changed meanwhile.
        if (now[0] == old[0]) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        for (int i = 0; i < now.length; i++) {
            long delta = now[i] - old[i];
            // Example: 2,500,000 ns of new totalTime gives 2 ms. The 500,000 ns remainder is not
            // lost, because old keeps the nanosecond value and the next delta is taken from it.
            row.put(COUNTERS[i], i == 1 ? delta / 1000000L : delta);
        }
        // Moves the baseline only after all deltas are computed, so that a later harvest measures
        // from this point.
        System.arraycopy(now, 0, old, 0, now.length);
        row.put("maxTime", maxTime.getAndSet(0) / 1000000L);
        row.put("runningCount", runningCount.get());
        // The reported peak comes from the ending period, and the next period starts from the
        // requests still running. For example, a peak of 7 with 2 running reports 7, and the next
        // period starts at 2.
        row.put("concurrentMax", concurrentMax.getAndSet(runningCount.get()));
        return row;
    }
}
