/*
 * Keeps six atomic counters for all served requests: onTotal adds a request and its nanoseconds,
 * onError counts a failure, and onThreshold sorts one request against the threshold of its
 * UrlStats. constructItemRow reports the change in each counter since its previous call, keeping
 * the last snapshot in old, while getAllStatus reports running totals of only count, time and
 * errors.
 */
package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All served requests together: count, time, errors, and how many were satisfied (within the
 * URL's threshold), tolerating (within four times it) or frustrated (slower).
 */
public class UrlOverallAggregator extends NonePrimaryKeyAggregator {

    private final AtomicLong total = new AtomicLong();

    private final AtomicLong totalTime = new AtomicLong();

    private final AtomicLong errorCount = new AtomicLong();

    private final AtomicLong satisfied = new AtomicLong();

    private final AtomicLong tolerating = new AtomicLong();

    private final AtomicLong frustrated = new AtomicLong();

    /**
     * Snapshot from the last constructItemRow, in the order total, totalTime, errorCount,
     * satisfied, tolerating, frustrated.
     */
    private final long[] old = new long[6];

    @Override
    public String getName() {
        return "overall";
    }

    public void onTotal(long nanos) {
        total.incrementAndGet();
        totalTime.addAndGet(nanos);
    }

    public void onThreshold(UrlStats stats, long nanos) {
        if (stats == null) {
            return;
        }
        // Example with threshold 500: 500 ms is satisfied, 2000 ms tolerating, 2001 ms frustrated;
        // truncated to whole milliseconds, so 500.9 ms counts as 500.
        long millis = nanos / 1000000L;
        if (millis <= stats.getThreshold()) {
            satisfied.incrementAndGet();
        } else if (millis <= 4L * stats.getThreshold()) {
            tolerating.incrementAndGet();
        } else {
            frustrated.incrementAndGet();
        }
    }

    public void onError() {
        errorCount.incrementAndGet();
    }

    /**
     * Requests since the last harvest, or null when none.
     */
    @Override
    public synchronized MonitorDataRow constructItemRow() {
        long[] now = {total.get(), totalTime.get(), errorCount.get(), satisfied.get(), tolerating.get(),
            frustrated.get()};
        // Only the request and error counts decide; the array copy below moves every column's mark
        // at once.
        if (now[0] == old[0] && now[2] == old[2]) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("total", now[0] - old[0]);
        // Nanoseconds become whole milliseconds after subtracting, so fractions are not lost per
        // request.
        row.put("totalTime", (now[1] - old[1]) / 1000000L);
        row.put("errorCount", now[2] - old[2]);
        row.put("satisfied", now[3] - old[3]);
        row.put("tolerating", now[4] - old[4]);
        row.put("frustrated", now[5] - old[5]);
        System.arraycopy(now, 0, old, 0, now.length);
        return row;
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        MonitorDataRow row = new MonitorDataRow();
        row.put("total", total.get());
        row.put("totalTime", totalTime.get() / 1000000L);
        row.put("errorCount", errorCount.get());
        rows.add(row);
        return rows;
    }
}
