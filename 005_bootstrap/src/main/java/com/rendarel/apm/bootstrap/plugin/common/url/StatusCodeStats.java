/*
 * Holds an atomic response count and an atomic last-URL reference that callers update through the
 * getters; getStatus gives totals and harvest gives the growth since its previous call.
 */
package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responses of one status group, with the URL of the last one.
 */
public class StatusCodeStats implements StatsBase {

    private final AtomicLong count = new AtomicLong();

    private final AtomicReference<String> url = new AtomicReference<String>();

    /**
     * Count as of the last harvest; only read and written inside the synchronized harvest.
     */
    private long countOld;

    public AtomicLong getCount() {
        return count;
    }

    public AtomicReference<String> getUrl() {
        return url;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = new MonitorDataRow();
        row.put("count", count.get());
        row.put("url", url.get());
        return row;
    }

    /**
     * Responses since the last harvest, or null when none.
     */
    public synchronized MonitorDataRow harvest() {
        // Example: count 12 with countOld 9 yields count 3 and moves countOld to 12; calling again
        // before new responses returns null.
        long now = count.get();
        if (now == countOld) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("count", now - countOld);
        row.put("url", url.get());
        countOld = now;
        return row;
    }
}
