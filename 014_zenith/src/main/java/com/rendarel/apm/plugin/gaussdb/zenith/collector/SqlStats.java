package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Executions of one SQL text: the section stats plus the rows read and written.
 */
public class SqlStats extends DefaultSectionStats {

    private final AtomicLong readRows = new AtomicLong();

    private final AtomicLong writeRows = new AtomicLong();

    private long readRowsOld;

    private long writeRowsOld;

    /**
     * Ends an execution; a negative count (JDBC's -1 for "no update count") adds nothing.
     */
    public void onEnd(long elapsedNanos, int rowWriteCount, int rowReadCount) {
        readRows.addAndGet(Math.max(0, rowReadCount));
        writeRows.addAndGet(Math.max(0, rowWriteCount));
        onFinally(elapsedNanos);
    }

    @Override
    public synchronized MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            return null;
        }
        long read = readRows.get();
        long write = writeRows.get();
        row.put("readRows", read - readRowsOld);
        row.put("writeRows", write - writeRowsOld);
        readRowsOld = read;
        writeRowsOld = write;
        return row;
    }
}
