/*
 * Runs OkHttpApp under the agent with this module and the listener part as plugins. It then checks
 * the printed output, the Okhttpclient spans and the HttpClient invocation rows.
 */
package com.rendarel.apm.plugin.okhttpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.okhttp.OkHttpApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OkHttpPluginTest {

    /**
     * Returns the first row whose key equals value, or fails the test with the run output r as the
     * message.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    private static long num(Map<String, Object> row, String key) {
        // Converts whichever Number type the row holds to long, so it compares with int literals.
        return ((Number) row.get(key)).longValue();
    }

    /**
     * Sync and async calls become HttpClient metrics and carry headers to the server, the traced one
     * also a client span; a refused connection is one failed span and one error, however many
     * nested chain steps it fails through.
     */
    @Test
    void callsBecomeSpansMetricsAndHeadersAndRefusedIsOneError() throws Exception {
        // the plugin's listener part (025_okhttpclient), as this build put it on the class path
        String listenerPart = Arrays.stream(System.getProperty("surefire.test.class.path").split(File.pathSeparator))
                .filter(e -> e.contains("025_okhttpclient")).findFirst().orElseThrow();
        // Both plugin paths are loaded into the agent for the app's run.
        AgentRun.Result r = AgentRun.main(OkHttpApp.class).plugin("target/classes").plugin(listenerPart).run();
        // The run output plus trace.log, used as the failure message of every assertion.
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        // Takes the text after the six-character ENTRY prefix, which is the trace id the app
        // printed.
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
        // The synchronous call must carry the entry's trace id and span id 1-1-1 to the server.
        assertTrue(r.output().contains("SERVER /sync trace=" + traceId + " span=1-1-1"), all);
        assertTrue(r.output().contains("ASYNC 200"), all);

        List<Map<String, Object>> clients = r.spans().stream().filter(s -> "Okhttpclient".equals(s.get("kind")))
                .collect(Collectors.toList());
        // Two client spans: the sync call is 1-1 and the refused call is 1-2, so the enqueued call
        // adds none to this trace.
        assertEquals(2, clients.size(), all);
        assertEquals("200", ((Map<?, ?>) find(clients, "spanId", "1-1", all).get("tags")).get("code"), all);
        // The refused call appears as one span with an error.
        assertEquals(Boolean.TRUE, find(clients, "spanId", "1-2", all).get("hasError"), all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        // Each call, traced or not, is an invocation row found by its url.
        assertEquals("Okhttpclient", find(invocations, "url", "/sync", all).get("client"));
        assertEquals(1, num(find(invocations, "url", "/async", all), "invokeCount"), all);
        Map<String, Object> down = find(invocations, "url", "/down", all);
        assertEquals(1, num(down, "invokeCount"), all);
        // The refused call counts one invocation and one error, however many chain steps it fails
        // through.
        assertEquals(1, num(down, "errorCount"), all);
    }
}
