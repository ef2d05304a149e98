/*
 * Counts, for one connection target, the rows read and written by statements and the connections
 * opened and closed, on top of the base connection statistics. Hooks on many threads add to the
 * atomic counters. The synchronized harvest reports each counter as its difference since the
 * previous harvest, then stores the current values as the new baselines.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The statements run on the connections to one target (URL), their rows, and the connections
 * opened and closed.
 */
public class ConnectionTargetStats extends ConnectionStats {

    private final AtomicLong readRows = new AtomicLong();

    private final AtomicLong writeRows = new AtomicLong();

    private final AtomicLong createdCount = new AtomicLong();

    private final AtomicLong destroyedCount = new AtomicLong();

    /**
     * Baselines from the last harvest; only harvest reads or writes them, under its lock.
     */
    private long readRowsOld;

    private long writeRowsOld;

    private long createdCountOld;

    private long destroyedCountOld;

    public void onCreated() {
        createdCount.incrementAndGet();
    }

    public void onDestroyed() {
        destroyedCount.incrementAndGet();
    }

    /**
     * Ends a statement; a negative count (JDBC's -1 for "no update count") adds nothing.
     */
    public void onEnd(long elapsedNanos, int rowWriteCount, int rowReadCount) {
        // Example: a select returning 2 rows with write count -1 adds 2 to readRows and 0 to
        // writeRows.
        readRows.addAndGet(Math.max(0, rowReadCount));
        writeRows.addAndGet(Math.max(0, rowWriteCount));
        onFinally(elapsedNanos);
    }

    @Override
    public synchronized MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // Read once, before the null check, so the decision and the reported row use the same
        // values.
        long created = createdCount.get();
        long destroyed = destroyedCount.get();
        if (row == null) {
            // When the base stats give no row and no connection was opened or closed, nothing is
            // reported. A lone close still yields a row: destroyed going from 1 to 2 gives
            // destroyedCount 1.
            if (created == createdCountOld && destroyed == destroyedCountOld) {
                return null;
            }
            row = new MonitorDataRow();
        }
        long read = readRows.get();
        long write = writeRows.get();
        row.put("readRows", read - readRowsOld);
        row.put("writeRows", write - writeRowsOld);
        row.put("createdCount", created - createdCountOld);
        row.put("destroyedCount", destroyed - destroyedCountOld);
        // Not a delta but a running total: 2 created and 2 destroyed give 0.
        row.put("activeCount", created - destroyed);
        readRowsOld = read;
        writeRowsOld = write;
        createdCountOld = created;
        destroyedCountOld = destroyed;
        return row;
    }
}
