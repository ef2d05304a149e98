/*
 * Runs ReactorNettyClientApp under the agent, with this module's classes as a plugin. It then
 * checks the program's printed lines, its client spans and its HttpClient invocation rows. Each
 * failing assertion carries the run dump and the trace log.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.reactornetty.ReactorNettyClientApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReactorNettyClientPluginTest {

    /**
     * Returns the first row whose key equals value. When none matches, it fails with the dump r,
     * so the message shows what was recorded.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    /**
     * Reads the value as a Number widened to long, whichever numeric type the row stored.
     */
    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * A request becomes a client span started on the subscribing thread and finished on the netty
     * thread, an HttpClient metric and trace headers at the server; a refused connection is one
     * failed span and one error.
     */
    @Test
    void requestsBecomeSpansMetricsAndHeadersAndRefusedIsOneError() throws Exception {
        AgentRun.Result r = AgentRun.main(ReactorNettyClientApp.class).plugin("target/classes").run();
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        // Strips the six-character "ENTRY " prefix to get the trace id the app printed.
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
        assertTrue(r.output().contains("BODY ok"), all);
        // The server must have received the entry's trace id and span id 1-1-1, the callee id
        // derived from the first client span 1-1.
        assertTrue(r.output().contains("SERVER trace=" + traceId + " span=1-1-1"), all);

        List<Map<String, Object>> clients = r.spans().stream().filter(s -> "CLIENT".equals(s.get("otelKind")))
                .collect(Collectors.toList());
        // Exactly two client spans: 1-1 for the successful call and 1-2 for the refused one.
        assertEquals(2, clients.size(), all);
        assertEquals("200", ((Map<?, ?>) find(clients, "spanId", "1-1", all).get("tags")).get("code"), all);
        assertEquals(Boolean.TRUE, find(clients, "spanId", "1-2", all).get("hasError"), all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        // The successful URL records no error, while the refused /down call counts once as invoked
        // and once as failed.
        assertEquals(0, num(find(invocations, "url", "/reactor", all), "errorCount"), all);
        Map<String, Object> down = find(invocations, "url", "/down", all);
        assertEquals(1, num(down, "invokeCount"), all);
        assertEquals(1, num(down, "errorCount"), all);
    }
}
