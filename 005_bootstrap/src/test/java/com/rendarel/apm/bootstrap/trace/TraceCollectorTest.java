/*
 * Checks the tracing rules of TraceCollector, whose current span is held statically per thread, so
 * each test leaves state that the reset method must clear. A test starts an entry span from a
 * StartTraceRequest, opens exit spans under it, then ends them with an onFinally variant in
 * reverse order. The tests cover span-id numbering, the sampling gates, OpenTelemetry traceparent
 * handling, detaching a span to finish it on another thread, and error marking.
 */
package com.rendarel.apm.bootstrap.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tracing rules: continue or start a trace, sampling, exit spans only inside a trace, detach
 * then finish, error marking.
 */
class TraceCollectorTest {

    /**
     * Runs after every test because the collector state, the per-second sampling cap and the otel
     * system property are all static; without it a failed test could leave an open span or a cap
     * of 0 for the next one.
     */
    @AfterEach
    void reset() {
        TraceCollector.clear();
        AgentConfigManager.setMaxSamplingThresholdPerSecond(100);
        System.clearProperty("apm.otel.enabled");
    }

    /**
     * A null traceId and spanId mean no caller trace, so a new one must be started. The filter
     * lambda ignores source and method and returns the fixed answer, so each test chooses the
     * sampling decision directly.
     */
    private static StartTraceRequest request(String traceId, String spanId, boolean sample) {
        StartTraceRequest request = new StartTraceRequest("Server", "handle", traceId, spanId, null);
        request.setSource("/orders");
        request.setHttpMethod("GET");
        request.setSampleFilter((source, method) -> sample);
        return request;
    }

    @Test
    void continuesCallersTraceAndNestsExitSpans() {
        // The caller's trace id and span id are taken as they are, so "1-3" is the entry's own id
        // and not a parent id.
        SpanEvent entry = TraceCollector.onStart(request("caller-trace", "1-3", false));
        assertEquals("caller-trace", entry.getTraceId());
        assertEquals("1-3", entry.getSpanId());

        // A child id appends a per-parent counter: the entry "1-3" gives its first exit "1-3-1",
        // and a child of that exit would get "1-3-1-1".
        SpanEvent exit = TraceCollector.onStart("Client", "call", "HttpClient", "GET", "CLIENT");
        assertEquals("1-3-1", exit.getSpanId());
        assertSame(entry, exit.getParent());
        assertEquals("1-3-1-1", exit.generateNextSpanId());
        TraceCollector.onFinally();
        assertSame(entry, TraceCollector.getSpanEvent());
        // Once the first exit has ended, the entry is current again and its counter continues, so
        // the second exit gets "1-3-2" rather than reusing "1-3-1".
        assertEquals("1-3-2", TraceCollector.onStart("Client", "call", "HttpClient").getSpanId());
        TraceCollector.onFinally();

        // Ends the entry with status 200; it was the outermost span, so the thread has no current
        // span afterwards.
        TraceCollector.onFinally(200, false);
        assertNull(TraceCollector.getSpanEvent());
        assertTrue(entry.getTimeUsed() > 0);
    }

    @Test
    void newTraceOnlyWhenSampled() {
        // A new trace that the filter rejects gives no entry span, but a virtual trace id is still
        // set on the thread.
        assertNull(TraceCollector.onStart(request(null, null, false)));
        assertNotNull(TraceCollector.getVirtualTraceId());
        assertNull(TraceCollector.onStart("Client", "call", "HttpClient"), "no exit span outside a trace");
        // Drops that virtual trace so that it does not affect the sampled request below.
        TraceCollector.clear();

        SpanEvent entry = TraceCollector.onStart(request(null, null, true));
        // A new trace gets a 32-character lowercase hex id, and its root span is numbered "1".
        assertTrue(entry.getTraceId().matches("[0-9a-f]{32}"));
        assertEquals("1", entry.getSpanId());
        TraceCollector.onFinally(200);

        StartTraceRequest withPolicy = request(null, null, false);
        // A policy id forces the trace even though the filter says not to sample.
        withPolicy.setPolicyId("p1");
        SpanEvent forced = TraceCollector.onStart(withPolicy);
        assertTrue(forced.hasSamplingPolicy());
        TraceCollector.onFinally(200);

        // A cap of 0 per second blocks every new trace, even a sampled one, but a request that
        // carries a caller trace id is still continued.
        AgentConfigManager.setMaxSamplingThresholdPerSecond(0);
        assertNull(TraceCollector.onStart(request(null, null, true)), "per-second cap");
        assertNotNull(TraceCollector.onStart(request("caller-trace", "1", true)), "continued traces are not capped");
    }

    @Test
    void otelParentIsContinuedAndInjected() {
        System.setProperty("apm.otel.enabled", "true");
        StartTraceRequest request = request(null, null, false);
        // The traceparent fields are version, 32-hex trace id, 16-hex parent span id and flags;
        // only the trace id is asserted to be reused.
        request.setOtelTraceParent("00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
        SpanEvent entry = TraceCollector.onStart(request);
        assertEquals("0af7651916cd43dd8448eb211c80319c", entry.getTraceId());

        SpanEvent exit = TraceCollector.onStart("Client", "call", "HttpClient", "GET", "CLIENT");
        Map<String, String> headers = new HashMap<String, String>();
        TraceCollector.injectHeader(headers, exit.getOtelSpan());
        // The injected header keeps the trace id and the "01" flags and puts the exit span's event
        // id in the parent-id position.
        assertEquals("00-0af7651916cd43dd8448eb211c80319c-" + exit.getEventId() + "-01",
                headers.get(Headers.OTEL_HEADER.getValue()));
    }

    @Test
    void detachedSpanIsFinishedLater() throws Exception {
        SpanEvent entry = TraceCollector.onStart(request(null, null, true));
        SpanEvent exit = TraceCollector.onStart("Client", "send", "HttpClient");
        // onFinally(false) detaches the exit span and returns it unfinished (time used stays 0),
        // and the entry becomes current again.
        assertSame(exit, TraceCollector.onFinally(false));
        assertSame(entry, TraceCollector.getSpanEvent());
        assertEquals(0, exit.getTimeUsed(), "detached, not finished");

        // Finishing the detached span on another thread records its time and does not change this
        // thread's current span.
        Thread other = new Thread(() -> TraceCollector.onFinallySpanEvent(exit));
        other.start();
        other.join();
        assertTrue(exit.getTimeUsed() > 0);
        assertSame(entry, TraceCollector.getSpanEvent());
    }

    @Test
    void errorMarksCurrentSpanAndFinishKeepsIt() {
        TraceCollector.onStart(request(null, null, true));
        SpanEvent exit = TraceCollector.onStart("Client", "call", "HttpClient");
        // onError marks the thread's current span (here the exit) and returns it.
        assertSame(exit, TraceCollector.onError(new IllegalStateException("boom")));
        assertTrue(exit.getHasError());
        TraceCollector.onFinally();
        SpanEvent entry = TraceCollector.getSpanEvent();
        entry.setHasError(true);
        // The final flag false does not clear the error that was set on the entry just before.
        TraceCollector.onFinally(200, false);
        assertTrue(entry.getHasError(), "onFinally(code, false) keeps an earlier error");
    }
}
