package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stats of the calls to one URL (or host), with the trace ids of the last failed and of the
 * slowest call of each period.
 */
public class InvocationStats extends DefaultSectionStats {

    private volatile String hostUri;

    private volatile String envId;

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    /**
     * Ends a call started at start (System.nanoTime()); true when it is the period's slowest.
     */
    public boolean onResponseClose(long start) {
        return onFinally(System.nanoTime() - start);
    }

    public void incrementErrorCount() {
        errorCount.incrementAndGet();
    }

    public void setErrorTraceId(String traceId) {
        if (traceId != null) {
            errorTraceId.set(traceId);
        }
    }

    public void setSlowTraceId(String traceId) {
        if (traceId != null) {
            slowTraceId.set(traceId);
        }
    }

    public String getHostUri() {
        return hostUri;
    }

    public void setHostUri(String hostUri) {
        this.hostUri = hostUri;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    @Override
    public synchronized MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            return null;
        }
        row.put("hostUri", hostUri);
        row.put("envId", envId);
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        row.put("slowTraceId", slowTraceId.getAndSet(null));
        return row;
    }
}
