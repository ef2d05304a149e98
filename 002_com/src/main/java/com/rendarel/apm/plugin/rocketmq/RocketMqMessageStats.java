/*
 * Counts messages, bytes and redeliveries of message calls in atomic counters that only grow. On
 * each harvest it reports the growth since the last harvest that returned a row, together with the
 * latest error trace id. Calls from any thread add through addMessages, while harvest is
 * synchronized so the three old-value snapshots advance together.
 */
package com.rendarel.apm.plugin.rocketmq;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Section stats of message calls (sends, pulls, consumed batches) with the messages and bytes
 * they carried, the redeliveries seen and the trace id of the last failed call.
 */
public class RocketMqMessageStats extends DefaultSectionStats {

    private final AtomicLong msgCount = new AtomicLong();

    private final AtomicLong msgBytes = new AtomicLong();

    private final AtomicLong reconsumeTimes = new AtomicLong();

    /**
     * Counter values at the last harvest that returned a row; only harvest reads or writes these,
     * under its lock.
     */
    private long msgCountOld;

    private long msgBytesOld;

    private long reconsumeTimesOld;

    /**
     * Last non-null trace id of a failed call; a later one overwrites an earlier one, and harvest
     * takes and clears it.
     */
    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    void addMessages(int count, int bytes, int reconsumed) {
        msgCount.addAndGet(count);
        msgBytes.addAndGet(bytes);
        reconsumeTimes.addAndGet(reconsumed);
    }

    void setErrorTraceId(String traceId) {
        if (traceId != null) {
            errorTraceId.set(traceId);
        }
    }

    @Override
    public synchronized MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // With no row the snapshots stay put, so the growth since then is reported with the next
        // row instead of being lost.
        if (row == null) {
            return null;
        }
        long count = msgCount.get();
        long bytes = msgBytes.get();
        long reconsumed = reconsumeTimes.get();
        // E.g. msgCount 12 with msgCountOld 5 reports 7, then msgCountOld moves to 12.
        row.put("msgCount", count - msgCountOld);
        row.put("msgBytes", bytes - msgBytesOld);
        row.put("reconsumeTimes", reconsumed - reconsumeTimesOld);
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        msgCountOld = count;
        msgBytesOld = bytes;
        reconsumeTimesOld = reconsumed;
        return row;
    }
}
