package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Stats of one timed section (a call, a request, a job): calls, errors, time, the slowest call,
 * running and peak concurrent calls, and a histogram of durations over five bounds in
 * milliseconds (six buckets: range1 = up to the first bound ... range6 = above the last). Each
 * harvest reports what happened since the previous one.
 */
public class DefaultSectionStats implements StatsBase {

    protected final AtomicLong invokeCount = new AtomicLong();

    protected long invokeCountOld;

    protected final AtomicLong errorCount = new AtomicLong();

    private long errorCountOld;

    private final AtomicLong exceptionCount = new AtomicLong();

    private long exceptionCountOld;

    private final AtomicLong totalTime = new AtomicLong();

    private long totalTimeOld;

    /**
     * Slowest call (ms) since the last harvest.
     */
    private final AtomicLong maxTime = new AtomicLong();

    private final AtomicLong runningCount = new AtomicLong();

    /**
     * Most calls running at once since the last harvest.
     */
    private final AtomicLong concurrentMax = new AtomicLong();

    private final AtomicLongArray rangeCounts = new AtomicLongArray(6);

    private final long[] rangeCountsOld = new long[6];

    private volatile int[] ranges = AbstractPrimaryKeyValueAggregator.getDefaultRanges();

    /**
     * Starts a call; returns the start time for onFinally.
     */
    public long onStart() {
        ConcurrentUtil.setMaxValue(concurrentMax, runningCount.incrementAndGet());
        return System.nanoTime();
    }

    /**
     * Ends a call that took elapsedNanos. True when it is the slowest of the period so far, so the
     * caller can keep its trace id.
     */
    public boolean onFinally(long elapsedNanos) {
        runningCount.decrementAndGet();
        return onFinallyNoRunningCount(elapsedNanos);
    }

    /**
     * As onFinally, for a call whose running count onError already released.
     */
    public boolean onFinallyNoRunningCount(long elapsedNanos) {
        invokeCount.incrementAndGet();
        totalTime.addAndGet(elapsedNanos);
        long millis = elapsedNanos / 1000000L;
        int[] bounds = ranges;
        int bucket = 0;
        while (bucket < bounds.length && millis > bounds[bucket]) {
            bucket++;
        }
        rangeCounts.incrementAndGet(Math.min(bucket, 5));
        long before = maxTime.get();
        ConcurrentUtil.setMaxValue(maxTime, millis);
        return millis >= before;
    }

    /**
     * A failed call that will end with onFinallyNoRunningCount.
     */
    public void onError() {
        errorCount.incrementAndGet();
        runningCount.decrementAndGet();
    }

    /**
     * An exception seen inside a call; the call's failure is counted by onError.
     */
    public void onThrowable() {
        exceptionCount.incrementAndGet();
    }

    /**
     * A call that failed with t.
     */
    public void onThrowable(Throwable t) {
        exceptionCount.incrementAndGet();
        errorCount.incrementAndGet();
    }

    /**
     * Takes the five bounds of the key "range" when given.
     */
    public void parseRange(Map<String, String> parameters) {
        int[] newRanges = ParameterParseUtil.getParameterValue(parameters, "range", int[].class);
        if (newRanges != null && newRanges.length == 5) {
            ranges = newRanges;
        }
    }

    /**
     * The period's row, or null when no call ended and none failed. newRanges, when five bounds,
     * apply to the next period.
     */
    public synchronized MonitorDataRow harvest(int[] newRanges) {
        long invoke = invokeCount.get();
        long error = errorCount.get();
        long exception = exceptionCount.get();
        long time = totalTime.get();
        if (invoke == invokeCountOld && error == errorCountOld && exception == exceptionCountOld) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invoke - invokeCountOld);
        row.put("errorCount", error - errorCountOld);
        row.put("exceptionCount", exception - exceptionCountOld);
        row.put("totalTime", (time - totalTimeOld) / 1000000L);
        row.put("maxTime", maxTime.getAndSet(0));
        row.put("runningCount", runningCount.get());
        row.put("concurrentMax", concurrentMax.getAndSet(runningCount.get()));
        for (int i = 0; i < 6; i++) {
            long count = rangeCounts.get(i);
            row.put("range" + (i + 1), count - rangeCountsOld[i]);
            rangeCountsOld[i] = count;
        }
        invokeCountOld = invoke;
        errorCountOld = error;
        exceptionCountOld = exception;
        totalTimeOld = time;
        if (newRanges != null && newRanges.length == 5) {
            ranges = newRanges;
        }
        return row;
    }

    /**
     * Totals since the stats were made.
     */
    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invokeCount.get());
        row.put("errorCount", errorCount.get());
        row.put("exceptionCount", exceptionCount.get());
        row.put("totalTime", totalTime.get() / 1000000L);
        row.put("maxTime", maxTime.get());
        row.put("runningCount", runningCount.get());
        row.put("concurrentMax", concurrentMax.get());
        return row;
    }

    /**
     * Adds the counts of from into into; times and peaks keep the larger value.
     */
    public static void merge(MonitorDataRow from, MonitorDataRow into) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (!(e.getValue() instanceof Long)) {
                continue;
            }
            long value = (Long) e.getValue();
            Object old = into.get(e.getKey());
            if (!(old instanceof Long)) {
                into.put(e.getKey(), value);
            } else if ("maxTime".equals(e.getKey()) || "concurrentMax".equals(e.getKey())) {
                into.put(e.getKey(), Math.max(value, (Long) old));
            } else {
                into.put(e.getKey(), value + (Long) old);
            }
        }
    }
}
