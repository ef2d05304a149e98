/*
 * Runs HttpClientApp under the agent with this module's plugin classes and apm.envId set to 42,
 * then checks trace.log spans, the lines the app printed, metric rows and tags. Client spans are
 * picked out by otelKind CLIENT and found by span id, where 1-1 to 1-4 follow the order of the
 * four calls: /v4, /missing, /v5, /down. Failure messages carry the whole run output plus
 * trace.log, so a failed check can be read from the report alone.
 */
package com.rendarel.apm.plugin.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.httpclient.HttpClientApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HttpClientPluginTest {

    /**
     * Returns the first row whose value under key equals the given string, or fails naming key and
     * value with the run dump r; value must not be null, since equals is called on it.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    /**
     * Unboxes a numeric column whatever Number type the row holds; a missing key throws
     * NullPointerException.
     */
    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * HttpClient 4 and 5 calls inside a traced request: client spans in trace.log, trace headers at
     * the server, HttpClient metrics (per url and host, errors) in metrics.log.
     */
    @Test
    void callsBecomeClientSpansMetricsAndTraceHeaders() throws Exception {
        AgentRun.Result r = AgentRun.main(HttpClientApp.class).plugin("target/classes")
                .property("apm.envId", "42").run();
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        List<String> out = r.output();
        String traceId = out.stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);

        List<Map<String, Object>> spans = r.spans();
        // Every span, client or not, must belong to the trace the app printed, so no call started
        // a trace of its own.
        assertTrue(spans.stream().allMatch(s -> traceId.equals(s.get("traceId"))), all);
        List<Map<String, Object>> clients = spans.stream().filter(s -> "CLIENT".equals(s.get("otelKind")))
                .collect(Collectors.toList());
        assertEquals(4, clients.size(), all);
        Map<String, Object> v4 = find(clients, "spanId", "1-1", all);
        assertEquals("Httpclient4", v4.get("kind"));
        assertEquals("200", ((Map<?, ?>) v4.get("tags")).get("code"));
        assertEquals("404", ((Map<?, ?>) find(clients, "spanId", "1-2", all).get("tags")).get("code"));
        assertEquals("HttpClient5", find(clients, "spanId", "1-3", all).get("kind"));
        Map<String, Object> refused = find(clients, "spanId", "1-4", all);
        assertEquals(Boolean.TRUE, refused.get("spanError"), all);

        // the server sees the trace, the span id handed to it, the caller's environment and traceparent
        assertTrue(out.contains("SERVER /v4 trace=" + traceId + " span=1-1-1 env=42 traceparent=00-" + traceId + "-"
                + v4.get("eventId") + "-01"), all);
        // The span id sent is the client span's id with -1 appended, 1-1-1 for /v4 and 1-3-1 for
        // /v5; the traceparent above carries the client span's eventId as parent and ends with the
        // sampled flag 01.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("SERVER /v5 trace=" + traceId + " span=1-3-1 env=42")), all);
        // a request sent again carries one traceparent and one x-apm-gtrace-id
        assertTrue(out.contains("REUSED4 11") && out.contains("REUSED5 11"), all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        Map<String, Object> v4Row = find(invocations, "url", "/v4", all);
        assertEquals("Httpclient4", v4Row.get("client"));
        assertEquals(1, num(v4Row, "invokeCount"));
        assertEquals(0, num(v4Row, "errorCount"));
        // /missing counts as an error from its 404 status alone, while /down below counts from the
        // refused connection.
        assertEquals(1, num(find(invocations, "url", "/missing", all), "errorCount"));
        assertEquals("HttpClient5", find(invocations, "url", "/v5", all).get("client"));
        assertEquals(1, num(find(invocations, "url", "/down", all), "errorCount"));
        // The host rows split the same four calls by host, so their invokeCounts add up to 4
        // across both client versions.
        assertEquals(4, r.rows("HttpClient", "host").stream().mapToLong(m -> num(m, "invokeCount")).sum(), all);
        assertTrue(r.tags().contains("Httpclient4") && r.tags().contains("HttpClient5"), all);
    }
}
