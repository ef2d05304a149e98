package com.rendarel.apm.bootstrap.trace;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One unit of traced work: an entry (a request served), an exit (a call made) or a local
 * step. Spans of one trace share the trace id. Span ids are hierarchical: a span hands
 * generateNextSpanId() to the work it starts ("1" -> "1-1", "1-2", ...), in-process children and
 * remote callees alike. The event id is unique per span and is also its OpenTelemetry span id.
 */
public class SpanEvent {

    /**
     * Each span by its OpenTelemetry view, so that an attribute given with the view reaches the span
     * from any thread; an entry goes once its span is no longer referenced.
     */
    static final Map<Span, WeakReference<SpanEvent>> BY_OTEL_SPAN =
            Collections.synchronizedMap(new WeakHashMap<Span, WeakReference<SpanEvent>>());

    private final String traceId;

    private final String spanId;

    private final String eventId;

    private final String sourceEventId;

    private final String globalTraceId;

    private final String policyId;

    private final SpanEvent parent;

    private final Span otelSpan;

    private final String className;

    private final String methodName;

    private final String kind;

    private String operation;

    private String otelKind;

    private String source;

    private String realSource;

    private final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final Map<String, String> otelAttributes = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final AtomicInteger childCount = new AtomicInteger();

    private volatile String nextSpanId;

    private volatile boolean spanError;

    private volatile boolean hasError;

    private volatile String errorReasons;

    private volatile int code;

    private volatile boolean async;

    private volatile long startTime;

    private volatile long startNanoTime;

    private volatile long timeUsed;

    private volatile boolean sent;

    SpanEvent(String traceId, String spanId, String sourceEventId, String globalTraceId, String policyId,
              SpanEvent parent, String otelTraceId, String className, String methodName, String kind) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.eventId = TraceIds.newSpanHex();
        this.sourceEventId = sourceEventId;
        this.globalTraceId = globalTraceId;
        this.policyId = policyId;
        this.parent = parent;
        this.otelSpan = otelTraceId == null ? null
                : Span.wrap(SpanContext.create(otelTraceId, eventId, TraceFlags.getSampled(), TraceState.getDefault()));
        if (otelSpan != null) {
            BY_OTEL_SPAN.put(otelSpan, new WeakReference<SpanEvent>(this));
        }
        this.className = className;
        this.methodName = methodName;
        this.kind = kind;
        this.startTime = System.currentTimeMillis();
        this.startNanoTime = System.nanoTime();
    }

    /**
     * A span started under this one, on this thread or (after detaching) on another.
     */
    SpanEvent newChild(String className, String methodName, String kind) {
        String otelTraceId = otelSpan == null ? null : otelSpan.getSpanContext().getTraceId();
        return new SpanEvent(traceId, generateNextSpanId(), eventId, globalTraceId, policyId, this, otelTraceId,
                className, methodName, kind);
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getGlobalTraceId() {
        return globalTraceId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public boolean hasSamplingPolicy() {
        return policyId != null && !policyId.trim().isEmpty();
    }

    /**
     * The id for the next piece of work placed under this span, e.g. "1-2" after "1-1".
     */
    public String generateNextSpanId() {
        String next = spanId + "-" + childCount.incrementAndGet();
        nextSpanId = next;
        return next;
    }

    /**
     * The id last handed out by generateNextSpanId, or null when none was.
     */
    public String getNextSpanId() {
        return nextSpanId;
    }

    public SpanEvent getParent() {
        return parent;
    }

    /**
     * A non-recording OpenTelemetry view of this span (its ids only), or null when the agent's
     * OpenTelemetry support is off.
     */
    public Span getOtelSpan() {
        return otelSpan;
    }

    public void addTag(String key, String value) {
        if (key != null) {
            tags.put(key, value);
        }
    }

    /**
     * Values longer than maxLen are cut to maxLen characters; maxLen of 0 or less keeps them whole.
     */
    public void addTag(String key, String value, int maxLen) {
        if (value != null && maxLen > 0 && value.length() > maxLen) {
            value = value.substring(0, maxLen);
        }
        addTag(key, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    void addOtelAttribute(String key, String value) {
        if (key != null) {
            otelAttributes.put(key, value);
        }
    }

    public void setSpanError(boolean spanError) {
        this.spanError = spanError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean getHasError() {
        return hasError;
    }

    public void setErrorReasons(String errorReasons) {
        this.errorReasons = errorReasons;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartNanoTime() {
        return startNanoTime;
    }

    public void setStartNanoTime(long startNanoTime) {
        this.startNanoTime = startNanoTime;
    }

    public long getTimeUsed() {
        return timeUsed;
    }

    public void setTimeUsed(long timeUsed) {
        this.timeUsed = timeUsed;
    }

    void setOperation(String operation) {
        this.operation = operation;
    }

    void setOtelKind(String otelKind) {
        this.otelKind = otelKind;
    }

    void setSource(String source, String realSource) {
        this.source = source;
        this.realSource = realSource;
    }

    /**
     * True only for the first caller, so a span leaves the agent once.
     */
    synchronized boolean markSent() {
        if (sent) {
            return false;
        }
        sent = true;
        return true;
    }

    /**
     * The span as one record of the trace log.
     */
    Map<String, Object> toRecord() {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("traceId", traceId);
        record.put("spanId", spanId);
        record.put("eventId", eventId);
        record.put("sourceEventId", sourceEventId);
        record.put("parentEventId", parent == null ? null : parent.eventId);
        record.put("globalTraceId", globalTraceId);
        record.put("policyId", policyId);
        record.put("className", className);
        record.put("methodName", methodName);
        record.put("kind", kind);
        record.put("operation", operation);
        record.put("otelKind", otelKind);
        record.put("source", source);
        record.put("realSource", realSource);
        record.put("startTime", startTime);
        record.put("timeUsed", timeUsed);
        record.put("code", code);
        record.put("hasError", hasError);
        record.put("spanError", spanError);
        record.put("errorReasons", errorReasons);
        record.put("async", async);
        record.put("tags", copy(tags));
        record.put("attributes", copy(otelAttributes));
        return record;
    }

    private static Map<String, String> copy(Map<String, String> values) {
        synchronized (values) {
            return new LinkedHashMap<String, String>(values);
        }
    }
}
