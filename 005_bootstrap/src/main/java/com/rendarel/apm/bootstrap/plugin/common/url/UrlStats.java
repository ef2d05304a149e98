package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Section stats of one served URL. threshold (ms) is the URL's "satisfied" bound; a request
 * slower than four times it counts as slow.
 */
public class UrlStats extends DefaultSectionStats {

    /**
     * Set once the URL answered anything but 404.
     */
    public volatile boolean has200;

    private volatile int threshold;

    /**
     * True when the last request came from outside (no caller environment).
     */
    private volatile boolean isRoot;

    private volatile String nativeUrl;

    private final AtomicLong slowCount = new AtomicLong();

    private long slowCountOld;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setIsRoot(String envId) {
        this.isRoot = StringUtils.isBlank(envId);
    }

    /**
     * Ends a request started at start (System.nanoTime()); returns its time in nanoseconds.
     */
    public long onFinally(long start, String nativeUrl, boolean hasError, boolean hasException) {
        long elapsed = System.nanoTime() - start;
        onFinally(elapsed);
        if (hasError) {
            errorCount.incrementAndGet();
        }
        if (hasException) {
            onThrowable();
        }
        if (threshold > 0 && elapsed / 1000000L > 4L * threshold) {
            slowCount.incrementAndGet();
        }
        this.nativeUrl = nativeUrl;
        return elapsed;
    }

    @Override
    public synchronized MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            return null;
        }
        long slow = slowCount.get();
        row.put("slowCount", slow - slowCountOld);
        slowCountOld = slow;
        row.put("threshold", threshold);
        row.put("isRoot", isRoot);
        row.put("nativeUrl", nativeUrl);
        return row;
    }
}
