/*
 * Runs ConsoleApp through AgentRun with this module's classes and the served-URL plugin loaded. It
 * then checks the Url rows, the client span and its ids, the backend's printed headers, and the
 * HttpClient invocation and host rows.
 */
package com.rendarel.apm.plugin.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.console.ConsoleApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConsolePluginTest {

    /**
     * Returns the first row whose key equals value. Calling equals on value means a row without
     * the key simply does not match. If no row matches, the test fails with the full run output in
     * the message.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    /**
     * The gateway's requests count under the API and router patterns the console loaded; its calls
     * through the console HTTP client become client spans inside the request's trace, with the
     * trace headers sent on, and HttpClient metrics keyed by the backend's environment id.
     */
    @Test
    void registersApiUrlsAndTracesClientCalls() throws Exception {
        // The surefire class path is used when it is set, otherwise java.class.path. The test
        // fails if no entry contains "020_url".
        String serverPlugin = Arrays.stream(System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")).split(File.pathSeparator))
                .filter(e -> e.contains("020_url")).findFirst().orElseThrow();
        AgentRun.Result r = AgentRun.main(ConsoleApp.class).plugin("target/classes").plugin(serverPlugin).run();
        // This joined text is used as the failure message of every assertion below.
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);

        List<Map<String, Object>> urls = r.rows("Url", "url");
        find(urls, "url", "/v1/users/{id}", all);
        find(urls, "url", "/svc/**", all);

        List<Map<String, Object>> spans = r.spans();
        Map<String, Object> client = find(spans, "kind", "Nettyclient", all);
        assertEquals("0af7651916cd43dd8448eb211c80319c", client.get("traceId"));
        // Each hop adds a level to the span id: the request arrives with "1-4", the client span is
        // "1-4-1", and the backend receives "1-4-1-1".
        assertEquals("1-4-1", client.get("spanId"));
        assertEquals("200", ((Map<?, ?>) client.get("tags")).get("code"), all);
        assertTrue(r.output().contains("BACKEND /backend/v1/users/42 trace=0af7651916cd43dd8448eb211c80319c span=1-4-1-1"),
                all);

        List<Map<String, Object>> invocations = r.rows("HttpClient", "invocation");
        assertEquals("Nettyclient", find(invocations, "url", "/backend/v1/users/42", all).get("client"));
        // One invocation row for each of the two gateway requests.
        assertEquals(2, invocations.size(), all);
        // Both calls are counted under the environment id "77" that the backend returned.
        assertEquals(2L, ((Number) find(r.rows("HttpClient", "host"), "envId", "77", all).get("invokeCount")).longValue());
    }
}
