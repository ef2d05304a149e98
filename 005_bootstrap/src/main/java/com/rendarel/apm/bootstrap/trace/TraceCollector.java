package com.rendarel.apm.bootstrap.trace;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.JsonLinesWriter;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracing entry points for the plugins. Each thread has at most one current span; a span started
 * on a thread that already has one becomes its child and the current span, and finishing it makes
 * its parent current again.
 * <ul>
 * <li>Entry spans (onStart(StartTraceRequest)) continue the caller's trace when it sent one, else
 * start a new trace if the request is sampled.</li>
 * <li>Exit and local spans (onStart(className, methodName, kind...)) are made only inside a traced
 * request, i.e. when the thread has a current span.</li>
 * <li>onFinally(false) detaches the current span without finishing it; onFinallySpanEvent finishes
 * it later, possibly on another thread.</li>
 * </ul>
 * Finished spans leave the agent as JSON lines in logs/trace.log.
 */
public class TraceCollector {

    public static final ThreadLocal<String> G_TRACE_ID_THREAD_LOCAL = new ThreadLocal<String>();

    public static final ThreadLocal<String> POLICY_ID_THREAD_LOCAL = new ThreadLocal<String>();

    public static final ThreadLocal<String> USER_FLAG_THREAD_LOCAL = new ThreadLocal<String>();

    private static final ThreadLocal<SpanEvent> SPAN_THREAD_LOCAL = new ThreadLocal<SpanEvent>();

    private static final ThreadLocal<Boolean> EXCEPTION_THREAD_LOCAL = new ThreadLocal<Boolean>();

    private static final ThreadLocal<String> EXCEPTION_TYPE_THREAD_LOCAL = new ThreadLocal<String>();

    private static final String ROOT_SPAN_ID = "1";

    private static final String TRACE_LOG = "trace.log";

    /**
     * New traces started in the current second, for the per-second cap.
     */
    private static final AtomicLong SAMPLE_SECOND = new AtomicLong();

    private static final AtomicInteger SAMPLE_COUNT = new AtomicInteger();

    /**
     * Entry span of a request, RPC call, message or job. Returns null when the request is not
     * traced; the thread then still carries a virtual trace id (getVirtualTraceId) so that callees
     * can be correlated.
     */
    public static SpanEvent onStart(StartTraceRequest request) {
        try {
            SpanEvent current = SPAN_THREAD_LOCAL.get();
            if (current != null) {
                // Nested entry on a thread that is already traced: a child of the current span.
                SpanEvent child = current.newChild(request.getClassName(), request.getMethodName(), request.getKind());
                child.setSource(request.getSource(), request.getRealSource());
                child.setOperation(request.getHttpMethod());
                SPAN_THREAD_LOCAL.set(child);
                return child;
            }
            EXCEPTION_THREAD_LOCAL.remove();
            EXCEPTION_TYPE_THREAD_LOCAL.remove();
            String gTraceId = StringUtils.isBlank(request.getGTraceId()) ? null : request.getGTraceId();
            String policyId = StringUtils.isBlank(request.getPolicyId()) ? null : request.getPolicyId();
            POLICY_ID_THREAD_LOCAL.set(policyId);

            String traceId = null;
            String spanId = null;
            String sourceEventId = request.getSourceEventId();
            String otelTraceId = null;
            String[] traceParent = parseTraceParent(request.getOtelTraceParent());
            if (!StringUtils.isBlank(request.getTraceId())) {
                // The caller traced this call: continue its trace.
                traceId = request.getTraceId();
                spanId = StringUtils.isBlank(request.getSpanId()) ? ROOT_SPAN_ID : request.getSpanId();
                otelTraceId = traceParent != null ? traceParent[0] : (TraceIds.isHex(traceId, 32) ? traceId : null);
            } else if (traceParent != null) {
                // Only an OpenTelemetry parent was sent: continue that trace.
                traceId = traceParent[0];
                spanId = ROOT_SPAN_ID;
                otelTraceId = traceId;
                if (StringUtils.isBlank(sourceEventId)) {
                    sourceEventId = traceParent[1];
                }
            } else if (sampleNewTrace(request, policyId)) {
                traceId = TraceIds.newTraceHex();
                spanId = ROOT_SPAN_ID;
                otelTraceId = traceId;
            }
            if (traceId == null) {
                G_TRACE_ID_THREAD_LOCAL.set(gTraceId != null ? gTraceId : TraceIds.newTraceHex());
                return null;
            }
            if (!AgentConfigManager.isApmOtelEnabled()) {
                otelTraceId = null;
            } else if (otelTraceId == null) {
                otelTraceId = TraceIds.newTraceHex();
            }
            SpanEvent span = new SpanEvent(traceId, spanId, sourceEventId, gTraceId != null ? gTraceId : traceId,
                    policyId, null, otelTraceId, request.getClassName(), request.getMethodName(), request.getKind());
            span.setSource(request.getSource(), request.getRealSource());
            span.setOperation(request.getHttpMethod());
            span.setOtelKind(OtelSpanKind.SERVER.name());
            G_TRACE_ID_THREAD_LOCAL.set(span.getGlobalTraceId());
            SPAN_THREAD_LOCAL.set(span);
            return span;
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "trace onStart failed", t);
            return null;
        }
    }

    public static SpanEvent onStart(String className, String methodName, String kind) {
        return onStart(className, methodName, kind, null, null);
    }

    /**
     * Exit or local span under the thread's current span; null when the thread is not traced.
     * operation is e.g. the HTTP method or the Redis command, otelKind e.g. "CLIENT".
     */
    public static SpanEvent onStart(String className, String methodName, String kind, String operation, String otelKind) {
        SpanEvent current = SPAN_THREAD_LOCAL.get();
        if (current == null) {
            return null;
        }
        SpanEvent child = current.newChild(className, methodName, kind);
        child.setOperation(operation);
        child.setOtelKind(otelKind);
        SPAN_THREAD_LOCAL.set(child);
        return child;
    }

    public static void onFinally() {
        onFinally(true);
    }

    /**
     * Takes the current span off the thread (its parent becomes current) and returns it. With
     * true it is also finished and sent; with false it stays open, to be finished later with
     * onFinallySpanEvent.
     */
    public static SpanEvent onFinally(boolean finish) {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        if (span == null) {
            return null;
        }
        SPAN_THREAD_LOCAL.set(span.getParent());
        if (span.getParent() == null) {
            endRequest();
        }
        if (finish) {
            finish(span);
        }
        return span;
    }

    public static void onFinally(int code) {
        onFinally(code, false);
    }

    /**
     * hasError marks the span failed; it never clears an error recorded before.
     */
    public static void onFinally(int code, boolean hasError) {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        if (span != null) {
            span.setCode(code);
            if (hasError) {
                span.setHasError(true);
            }
        }
        onFinally(true);
    }

    /**
     * Finishes a span that was detached from its thread. If it is still the current span, its
     * parent becomes current.
     */
    public static void onFinallySpanEvent(SpanEvent spanEvent) {
        if (spanEvent == null) {
            return;
        }
        if (SPAN_THREAD_LOCAL.get() == spanEvent) {
            SPAN_THREAD_LOCAL.set(spanEvent.getParent());
        }
        finish(spanEvent);
    }

    /**
     * Sends a span whose time the caller has already set.
     */
    public static void sendSpanEvent(SpanEvent spanEvent) {
        if (spanEvent != null && spanEvent.markSent()) {
            JsonLinesWriter.get(TRACE_LOG).write(spanEvent.toRecord());
        }
    }

    private static void finish(SpanEvent span) {
        if (span.getTimeUsed() == 0) {
            span.setTimeUsed(System.nanoTime() - span.getStartNanoTime());
        }
        sendSpanEvent(span);
    }

    /**
     * The request on this thread ended: forget its per-request state.
     */
    private static void endRequest() {
        G_TRACE_ID_THREAD_LOCAL.remove();
        POLICY_ID_THREAD_LOCAL.remove();
        USER_FLAG_THREAD_LOCAL.remove();
        EXCEPTION_THREAD_LOCAL.remove();
        EXCEPTION_TYPE_THREAD_LOCAL.remove();
    }

    /**
     * Marks the current span failed by t and returns it (null when the thread is not traced).
     */
    public static SpanEvent onError(Throwable t) {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        onError(span, t);
        return span;
    }

    public static void onError(SpanEvent spanEvent, Throwable t) {
        if (spanEvent == null) {
            return;
        }
        spanEvent.setSpanError(true);
        spanEvent.setHasError(true);
        if (t != null) {
            spanEvent.setErrorReasons(t.getClass().getName());
            spanEvent.addOtelAttribute(ConstantsTrace.AttributeExceptionType.toString(), t.getClass().getName());
            spanEvent.addOtelAttribute(ConstantsTrace.AttributeExceptionMessage.toString(), t.getMessage());
        }
    }

    public static SpanEvent getSpanEvent() {
        return SPAN_THREAD_LOCAL.get();
    }

    /**
     * Makes spanEvent the thread's current span (null clears it), e.g. when work continues on
     * another thread.
     */
    public static void setSpanEvent(SpanEvent spanEvent) {
        SPAN_THREAD_LOCAL.set(spanEvent);
    }

    public static SpanEvent getThreadLocal() {
        return SPAN_THREAD_LOCAL.get();
    }

    public static String getTraceId() {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        return span == null ? null : span.getTraceId();
    }

    public static String getVirtualTraceId() {
        return G_TRACE_ID_THREAD_LOCAL.get();
    }

    public static String getUserFlag() {
        return USER_FLAG_THREAD_LOCAL.get();
    }

    public static void addTag(String key, String value) {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        if (span != null) {
            span.addTag(key, value);
        }
    }

    public static void addTag(String key, String value, int maxLen) {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        if (span != null) {
            span.addTag(key, value, maxLen);
        }
    }

    /**
     * Records an OpenTelemetry attribute on the span that otelSpan belongs to, on any thread; the
     * attributes are written with the span.
     */
    public static void addOtelAttribute(Span otelSpan, String key, Object value) {
        if (otelSpan == null) {
            return;
        }
        WeakReference<SpanEvent> ref = SpanEvent.BY_OTEL_SPAN.get(otelSpan);
        SpanEvent span = ref == null ? null : ref.get();
        if (span != null) {
            span.addOtelAttribute(key, value == null ? null : String.valueOf(value));
        }
    }

    public static void addOtelAttribute(String key, String value) {
        SpanEvent span = SPAN_THREAD_LOCAL.get();
        if (span != null && span.getOtelSpan() != null) {
            span.addOtelAttribute(key, value);
        }
    }

    public static void addOtelAttribute(String key, String value, int maxLen) {
        if (value != null && maxLen > 0 && value.length() > maxLen) {
            value = value.substring(0, maxLen);
        }
        addOtelAttribute(key, value);
    }

    /**
     * Puts the W3C traceparent header of otelSpan into headers; leaves headers alone when there is
     * no valid span.
     */
    public static void injectHeader(Map<String, String> headers, Span otelSpan) {
        String value = getW3CHeader(otelSpan);
        if (value != null && headers != null) {
            headers.put(Headers.OTEL_HEADER.getValue(), value);
        }
    }

    public static String getW3CHeader(Span otelSpan) {
        if (otelSpan == null) {
            return null;
        }
        SpanContext context = otelSpan.getSpanContext();
        if (!context.isValid()) {
            return null;
        }
        return "00-" + context.getTraceId() + "-" + context.getSpanId() + "-" + context.getTraceFlags().asHex();
    }

    public static String getOtelTraceId(Span otelSpan) {
        return otelSpan == null ? null : otelSpan.getSpanContext().getTraceId();
    }

    public static String getOtelSpanId(Span otelSpan) {
        return otelSpan == null ? null : otelSpan.getSpanContext().getSpanId();
    }

    /**
     * The CSE context header is a JSON object of header names to values (kept as written, e.g.
     * numbers unchanged). An unreadable header gives an empty map.
     */
    public static Map<String, Object> getTraceMapByCseContext(String cseContext) {
        if (StringUtils.isBlank(cseContext)) {
            return new HashMap<String, Object>();
        }
        try {
            Map<String, String> map = APIService.getJsonApi().parseRawMap(cseContext);
            if (map != null) {
                return new HashMap<String, Object>(map);
            }
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.FINE, "unreadable cse context: " + cseContext);
        }
        return new HashMap<String, Object>();
    }

    public static String getCseMapValue(Map<String, Object> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * True when the caller is in this agent's domain, or named no domain at all.
     */
    public static boolean isSameDomain(String domainId, String domainType) {
        if (StringUtils.isBlank(domainId) && StringUtils.isBlank(domainType)) {
            return true;
        }
        return String.valueOf(IdentityConfigManager.getDomainId()).equals(domainId)
                && String.valueOf(IdentityConfigManager.getDomainType()).equals(domainType);
    }

    public static boolean hasException() {
        return Boolean.TRUE.equals(EXCEPTION_THREAD_LOCAL.get());
    }

    public static void setException(boolean exception) {
        EXCEPTION_THREAD_LOCAL.set(exception);
    }

    public static String getExceptionType() {
        return EXCEPTION_TYPE_THREAD_LOCAL.get();
    }

    public static void setExceptionType(String exceptionType) {
        EXCEPTION_TYPE_THREAD_LOCAL.set(exceptionType);
    }

    /**
     * Drops every piece of tracing state of this thread.
     */
    public static void clear() {
        SPAN_THREAD_LOCAL.remove();
        endRequest();
    }

    /**
     * A request that carries a sampling policy is always traced; otherwise the request's filter
     * decides, or, without one, the global sampling rate (percent). New traces are then capped
     * per second.
     */
    private static boolean sampleNewTrace(StartTraceRequest request, String policyId) {
        boolean sampled;
        if (policyId != null) {
            sampled = true;
        } else if (request.getSampleFilter() != null) {
            sampled = request.getSampleFilter().sample(request.getSource(), request.getHttpMethod());
        } else {
            sampled = ThreadLocalRandom.current().nextInt(100) < ConfigManager.getGlobalSamplingRate();
        }
        return sampled && acquireSample();
    }

    private static boolean acquireSample() {
        int max = AgentConfigManager.getMaxSamplingThresholdPerSecond();
        long second = System.currentTimeMillis() / 1000;
        long last = SAMPLE_SECOND.get();
        if (last != second && SAMPLE_SECOND.compareAndSet(last, second)) {
            SAMPLE_COUNT.set(0);
        }
        return SAMPLE_COUNT.incrementAndGet() <= max;
    }

    /**
     * {traceId, parentSpanId} of a valid W3C traceparent value, else null.
     */
    private static String[] parseTraceParent(String traceParent) {
        if (traceParent == null) {
            return null;
        }
        String[] parts = traceParent.trim().split("-");
        if (parts.length < 4 || !TraceIds.isHex(parts[1], 32) || !TraceIds.isHex(parts[2], 16)) {
            return null;
        }
        return new String[] {parts[1], parts[2]};
    }
}
