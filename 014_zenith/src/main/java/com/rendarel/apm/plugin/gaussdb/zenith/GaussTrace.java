/*
 * Opens and closes database client spans around SQL statements through TraceCollector, pairing
 * onStart with onFinally through a per-thread stack. Each onStart pushes one entry: the span, or
 * the NONE marker when TraceCollector returns no span. Each onFinally pops one entry, so nested
 * and untraced statements stay matched as long as every onStart gets exactly one onFinally.
 * onError marks the top span without popping it.
 */
package com.rendarel.apm.plugin.gaussdb.zenith;

import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The client span of one SQL statement, opened only inside a traced request: tags sql, originSql
 * (parameter values written in), connection, rowReadCount, rowWriteCount.
 */
public class GaussTrace {

    public static final String KIND = "GaussDb";

    /**
     * Passed to addTag as the length limit for the sql and originSql tags.
     */
    private static final int MAX_SQL_LENGTH = 10000;

    /**
     * The spans this class opened on the thread (NONE where the statement was not traced).
     */
    private static final ThreadLocal<Deque<Object>> SPANS = new ThreadLocal<Deque<Object>>();

    /**
     * A unique Object, so the marker never passes the instanceof SpanEvent checks in onError and
     * onFinally.
     */
    private static final Object NONE = new Object();

    public static void onStart(String className, String methodName, String sql, String originSql,
                               Integer connectionId) {
        SpanEvent span = TraceCollector.onStart(className, methodName, KIND, null, OtelSpanKind.CLIENT.name());
        Deque<Object> spans = SPANS.get();
        // The deque is made on a thread's first statement and then kept, even once it is empty.
        if (spans == null) {
            spans = new ArrayDeque<Object>();
            SPANS.set(spans);
        }
        // Pushed before the null check, so an untraced statement still takes a slot for its
        // onFinally to pop.
        spans.push(span == null ? NONE : span);
        if (span == null) {
            return;
        }
        // Looks up the connection only for traced statements with a known id; a null target skips
        // both the connection tag and the connection-string attribute.
        String target = connectionId == null ? null : GaussDbCollector.getConnectionTarget(connectionId);
        span.addTag("sql", sql, MAX_SQL_LENGTH);
        if (originSql != null) {
            span.addTag("originSql", originSql, MAX_SQL_LENGTH);
        }
        if (target != null) {
            span.addTag("connection", target);
        }
        Span otelSpan = span.getOtelSpan();
        // OpenTelemetry attributes are set only when the span has an OTel span: db system gaussdb,
        // the statement, and the connection string when known.
        if (otelSpan != null) {
            TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBSystem.toString(), "gaussdb");
            TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBStatement.toString(), sql);
            if (target != null) {
                TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBConnectionString.toString(), target);
            }
        }
    }

    public static void onError(Throwable throwable) {
        Deque<Object> spans = SPANS.get();
        // peek rather than poll leaves the span on the stack for onFinally to close; with no stack
        // or a NONE top the error is ignored.
        if (spans != null && spans.peek() instanceof SpanEvent) {
            TraceCollector.onError((SpanEvent) spans.peek(), throwable);
        }
    }

    /**
     * Ends the statement's span; a negative write count (no update count) is not tagged.
     */
    public static void onFinally(int rowWriteCount, int rowReadCount) {
        Deque<Object> spans = SPANS.get();
        // poll returns null on an empty deque, so an onFinally without a matching onStart ends
        // nothing.
        Object top = spans == null ? null : spans.poll();
        if (!(top instanceof SpanEvent)) {
            return;
        }
        SpanEvent span = (SpanEvent) top;
        span.addTag("rowReadCount", String.valueOf(rowReadCount));
        // For example, onFinally(-1, 5) tags rowReadCount 5 and no rowWriteCount, while
        // onFinally(0, 0) tags both.
        if (rowWriteCount >= 0) {
            span.addTag("rowWriteCount", String.valueOf(rowWriteCount));
        }
        TraceCollector.onFinallySpanEvent(span);
    }
}
