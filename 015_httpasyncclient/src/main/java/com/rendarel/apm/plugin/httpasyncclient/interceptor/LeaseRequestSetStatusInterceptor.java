/*
 * Records the outcome of a connection lease that LeaseRequestConInterceptor started. A single
 * onFinally serves several callback methods and derives the status from methodName. It reads the
 * start time, stats and span saved on the target, then tags and times the span. The span is
 * reported only when it meets the collector's time threshold. The lease is then closed in the
 * collector's stats even when no span exists.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.collector.NioConnectionStats;

import java.util.Map;

public class LeaseRequestSetStatusInterceptor implements Interceptor {
    private static final String STATUS = "Status";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (ApacheHttpAsyncClientCollector.INSTANCE.isEnable()) {
                // A null map skips all recording, including the collector's onFinally.
                Map<String, Object> objectMap = (Map<String, Object>) ((TransformAccess) target).getLopsAttribute();
                if (objectMap != null) {
                    Long startTime = (Long)objectMap.get("startTime");
                    NioConnectionStats stats = (NioConnectionStats)objectMap.get("stats");
                    SpanEvent event = (SpanEvent)objectMap.get("spanEvent");

                    String status = "Unknown.";
                    boolean isError = false;
                    // completed gives "Completed.", failed gives "Failed." and counts as an error,
                    // cancelled gives "Cancelled." without an error, and timeout gives "Timeout."
                    // as an error; any other method name keeps "Unknown." with no error.
                    if (methodName.equals("completed")) {
                        status = "Completed.";
                    } else if (methodName.equals("failed")) {
                        status = "Failed.";
                        isError = true;
                    } else if (methodName.equals("cancelled")) {
                        status = "Cancelled.";
                    } else if (methodName.equals("timeout")) {
                        status = "Timeout.";
                        isError = true;
                    }

                    if (event != null) {
                        event.addTag(STATUS, status);
                        if (isError) {
                            event.setSpanError(true);
                            // Only failures and timeouts are counted against the route's stats;
                            // cancellations are not.
                            ApacheHttpAsyncClientCollector.INSTANCE.onError(stats);
                        }

                        // Elapsed time is the nanoTime difference from the span's start: a span
                        // started 3,000,000 ns earlier gets a time used of 3,000,000. Spans below
                        // the threshold keep their tags but are not reported.
                        event.setTimeUsed(System.nanoTime() - event.getStartNanoTime());
                        if (event.getTimeUsed() >= ApacheHttpAsyncClientCollector.INSTANCE.getTimeSpanThreshold()) {
                            TraceCollector.onFinallySpanEvent(event);
                        }
                    }

                    // Runs whether or not a span exists, so the per-route stats opened in
                    // LeaseRequestConInterceptor are closed; startTime and stats are null if they
                    // were never stored.
                    ApacheHttpAsyncClientCollector.INSTANCE.onFinally(startTime, stats);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
