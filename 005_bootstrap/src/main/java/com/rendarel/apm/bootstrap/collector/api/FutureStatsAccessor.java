package com.rendarel.apm.bootstrap.collector.api;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

/**
 * What an asynchronous call keeps between its start and its completion: which service and
 * method it was, when it started, whether it succeeded, and its span.
 */
public class FutureStatsAccessor {

    private String serviceName;

    private String method;

    private long startTime;

    private boolean isSuccess;

    private SpanEvent spanEvent;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public SpanEvent getSpanEvent() {
        return spanEvent;
    }

    public void setSpanEvent(SpanEvent spanEvent) {
        this.spanEvent = spanEvent;
    }
}
