/*
 * Runs the Jetty 9 JettyClientApp under the agent with apm.envId 42 and checks header propagation,
 * client spans and HttpClient metrics. find returns the first row whose field equals a value and
 * fails with the full run output otherwise; num reads a numeric field as a long.
 */
package com.rendarel.apm.plugin.jettyclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.jetty9.JettyClientApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JettyClientPluginTest {

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * A call becomes a client span, an HttpClient metric under Jetty's client type with the
     * callee's env id, and trace headers at the server; a request whose body fails and a refused
     * connection are each one failed span and one error.
     */
    @Test
    void callsBecomeSpansMetricsAndHeadersAndFailuresCountOnce() throws Exception {
        AgentRun.Result r = AgentRun.main(JettyClientApp.class).plugin("target/classes").property("apm.envId", "42").run();
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        // The trace id is taken from the app's "ENTRY " line; substring(6) drops that
        // six-character prefix.
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
        // The server must see the entry's trace id and the span id 1-1-1, while the first client
        // span itself is recorded as 1-1 below.
        assertTrue(r.output().contains("SERVER trace=" + traceId + " span=1-1-1"), all);

        List<Map<String, Object>> clients = r.spans().stream().filter(s -> "JettyClient".equals(s.get("kind")))
                .collect(Collectors.toList());
        assertEquals(3, clients.size(), all);
        // Span ids follow call order: 1-1 is the good GET, 1-2 the POST with the failing body, 1-3
        // the refused GET.
        assertEquals("200", ((Map<?, ?>) find(clients, "spanId", "1-1", all).get("tags")).get("code"), all);
        assertEquals(Boolean.TRUE, find(clients, "spanId", "1-2", all).get("hasError"), all);
        assertEquals(Boolean.TRUE, find(clients, "spanId", "1-3", all).get("hasError"), all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        Map<String, Object> ok = find(invocations, "url", "/jetty", all);
        assertEquals("JettyClient", ok.get("client"), all);
        // envId is the callee's "77" from the response header, not the caller's configured 42.
        assertEquals("77", ok.get("envId"), all);
        for (String failed : new String[] {"/upload", "/down"}) {
            Map<String, Object> row = find(invocations, "url", failed, all);
            // One invocation and one error per failed URL; if a failure were counted by more than
            // one completion hook, these would read 2.
            assertEquals(1, num(row, "invokeCount"), all);
            assertEquals(1, num(row, "errorCount"), all);
        }
    }
}
