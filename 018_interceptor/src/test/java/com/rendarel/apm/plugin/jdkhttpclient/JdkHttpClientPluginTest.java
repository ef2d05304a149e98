/*
 * Runs JdkHttpClientApp under the agent with this module's plugin and checks that the server saw
 * the trace id and span 1-1-1, that there are exactly two Jdkhttpclient spans, 1-1 with code 200
 * and no error and 1-2 failed, and that the HttpClient invocation rows count /jdk without errors
 * and /down as one call with one error.
 */
package com.rendarel.apm.plugin.jdkhttpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.jdkhttpclient.JdkHttpClientApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JdkHttpClientPluginTest {

    /**
     * equals is called on the expected value, so it must not be null; the first match wins and an
     * absent one fails with the full run dump.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    /**
     * A call becomes a client span (finished when its stream is closed), an HttpClient metric and
     * trace headers at the server; a refused connection is one failed span and one error.
     */
    @Test
    void callsBecomeSpansMetricsAndHeadersAndRefusedIsOneError() throws Exception {
        AgentRun.Result r = AgentRun.main(JdkHttpClientApp.class).plugin("target/classes").run();
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
        assertTrue(r.output().contains("SERVER trace=" + traceId + " span=1-1-1"), all);

        List<Map<String, Object>> clients = r.spans().stream().filter(s -> "Jdkhttpclient".equals(s.get("kind")))
                .collect(Collectors.toList());
        // Exactly two, so the connect, getInputStream and close hooks of the /jdk call together
        // yield one span and the refused connect yields one.
        assertEquals(2, clients.size(), all);
        Map<String, Object> ok = find(clients, "spanId", "1-1", all);
        assertEquals("200", ((Map<?, ?>) ok.get("tags")).get("code"), all);
        assertEquals(Boolean.FALSE, ok.get("hasError"), all);
        assertEquals(Boolean.TRUE, find(clients, "spanId", "1-2", all).get("hasError"), all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        Map<String, Object> okRow = find(invocations, "url", "/jdk", all);
        assertEquals("Jdkhttpclient", okRow.get("client"));
        assertEquals(0L, ((Number) okRow.get("errorCount")).longValue(), all);
        Map<String, Object> down = find(invocations, "url", "/down", all);
        assertEquals(1L, ((Number) down.get("invokeCount")).longValue(), all);
        assertEquals(1L, ((Number) down.get("errorCount")).longValue(), all);
    }
}
