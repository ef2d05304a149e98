package com.rendarel.apm.plugin.httpasyncclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.httpasyncclient.HttpAsyncClientApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HttpAsyncClientPluginTest {

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    private static long sum(List<Map<String, Object>> rows, String key) {
        return rows.stream().mapToLong(m -> ((Number) m.get(key)).longValue()).sum();
    }

    /**
     * An async call becomes a client span across threads, an HttpClient metric and trace headers at
     * the server, plus pool and lease-wait stats; an excluded url is not counted and leaves the
     * trace as it was; a refused connection is one failed span and one error, also outside a traced
     * request; a cancelled call is counted and its span ended once.
     */
    @Test
    void callsBecomeSpansMetricsPoolStatsAndRefusedIsOneError() throws Exception {
        // the plugin's other part (015_httpasyncclient), as this build put it on the class path
        String otherPart = Arrays.stream(System.getProperty("surefire.test.class.path").split(File.pathSeparator))
                .filter(e -> e.contains("015_httpasyncclient")).findFirst().orElseThrow();
        AgentRun.Result r = AgentRun.main(HttpAsyncClientApp.class).plugin("target/classes").plugin(otherPart)
                .property("collector.HttpClient.httpClientExclude", "[{\"method\":\"startwith\",\"pattern\":\"/skip\"}]").run();
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
        assertTrue(r.output().stream().anyMatch(l -> l.startsWith("SERVER trace=" + traceId + " span=1-1-")), all);

        List<Map<String, Object>> clients = r.spans().stream().filter(s -> "Httpasyncclient4".equals(s.get("kind")))
                .collect(Collectors.toList());
        assertEquals(4, clients.size(), all);
        Map<String, Object> ok = find(clients, "spanId", "1-1", all);
        assertEquals("200", ((Map<?, ?>) ok.get("tags")).get("code"), all);
        assertFalse((Boolean) ok.get("spanError"), all);
        // the excluded call made no client span and left the request's span in place for the next
        // call and for its own end
        assertEquals(Boolean.TRUE, clients.get(2).get("spanError"), all);
        assertTrue(((String) ((Map<?, ?>) clients.get(2).get("tags")).get("url")).endsWith("/down"), all);
        assertEquals("Exception cancelled.", ((Map<?, ?>) clients.get(3).get("tags")).get("Status"), all);
        find(r.spans(), "spanId", "1", all);
        // the wait for the pooled connection, under the second call's span
        Map<String, Object> lease = find(r.spans(), "kind", "ApacheHttpAsyncClient", all);
        assertEquals("Completed.", ((Map<?, ?>) lease.get("tags")).get("Status"), all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        assertTrue(invocations.stream().noneMatch(m -> "/skip".equals(m.get("url"))), all);
        assertEquals(0L, ((Number) find(invocations, "url", "/async", all).get("errorCount")).longValue(), all);
        Map<String, Object> down = find(invocations, "url", "/down", all);
        assertEquals(1L, ((Number) down.get("invokeCount")).longValue(), all);
        assertEquals(1L, ((Number) down.get("errorCount")).longValue(), all);
        Map<String, Object> untraced = find(invocations, "url", "/untraced", all);
        assertEquals(1L, ((Number) untraced.get("invokeCount")).longValue(), all);
        assertEquals(1L, ((Number) untraced.get("errorCount")).longValue(), all);
        Map<String, Object> silent = find(invocations, "url", "/silent", all);
        assertEquals(1L, ((Number) silent.get("invokeCount")).longValue(), all);
        assertEquals(0L, ((Number) silent.get("runningCount")).longValue(), all);

        List<Map<String, Object>> leases = r.rows("ApacheHttpAsyncClient", "connection");
        assertEquals(2L, sum(leases, "invokeCount"), all);
        assertFalse(r.rows("ApacheHttpAsyncClient", "connectionPool").isEmpty(), all);
        assertFalse(r.rows("ApacheHttpAsyncClient", "connectionPoolRoute").isEmpty(), all);
    }
}
