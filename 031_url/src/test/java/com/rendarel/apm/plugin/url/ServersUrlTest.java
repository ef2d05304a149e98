package com.rendarel.apm.plugin.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.servers.ServersApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One run of an application served by Tomcat, Undertow and Jetty 9 under the agent, with the
 * health URL excluded and response bodies kept.
 */
class ServersUrlTest {

    private static final String TRACE = "0af7651916cd43dd8448eb211c80319c";

    static AgentRun.Result r;

    static String all;

    @BeforeAll
    static void run() throws Exception {
        // 030's request listener gives the servers' requests the fields the interceptors read
        String requestPlugin = Arrays.stream(System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")).split(File.pathSeparator))
                .filter(e -> e.contains("030_url")).findFirst().orElseThrow();
        r = AgentRun.main(ServersApp.class).plugin("target/classes").plugin(requestPlugin)
                .property("collector.Url.exclude", "[{\"method\":\"endwith\",\"pattern\":\"/health\"}]")
                .property("collector.Url.bodyDetail", "true").run();
        all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + all));
    }

    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * The page request of one server: a URL row, and an entry span of the server's kind that
     * continues the caller's trace, whose id also comes back in the response.
     */
    private static Map<String, Object> pageServed(String context, String kind) throws Exception {
        assertTrue(r.output().contains("PAGE /" + context + " 200 trace=" + TRACE), all);
        Map<String, Object> span = find(r.spans(), "source", "/" + context + "/page");
        assertEquals(TRACE, span.get("traceId"));
        assertEquals("1-2", span.get("spanId"));
        assertEquals(kind, span.get("kind"));
        assertEquals("/" + context + "/page?id=7", span.get("realSource"));
        assertEquals(1, num(find(r.rows("Url", "url"), "url", "/" + context + "/page"), "invokeCount"));
        return span;
    }

    @Test
    void tomcatRequestsBecomeUrlMetricsSpansAndBody() throws Exception {
        Map<String, Object> span = pageServed("tc", "Tomcat");
        assertEquals("{\"code\":\"OK\"}", ((Map<?, ?>) span.get("tags")).get("responseBody"), all);
    }

    @Test
    void undertowRequestsBecomeUrlMetricsAndSpans() throws Exception {
        pageServed("ut", "Undertow");
    }

    @Test
    void jetty9RequestsBecomeUrlMetricsAndSpans() throws Exception {
        pageServed("j9", "Jetty");
    }

    /**
     * Excluded URLs leave no row; responses count in their status group; a request whose handling
     * threw is an error even where the status still reads 200 (Jetty 9 sets the 500 later).
     */
    @Test
    void urlRules() throws Exception {
        List<Map<String, Object>> urls = r.rows("Url", "url");
        assertTrue(urls.stream().noneMatch(m -> String.valueOf(m.get("url")).contains("health")), all);
        assertEquals(6, urls.size(), all);

        List<Map<String, Object>> groups = r.rows("Url", "statusGroup");
        assertEquals(2, num(find(groups, "statusGroup", "5xx"), "count"), all);
        assertEquals(4, num(find(groups, "statusGroup", "2xx"), "count"), all);
        assertEquals(1, num(find(urls, "url", "/tc/boom"), "errorCount"));
        assertEquals(1, num(find(urls, "url", "/ut/boom"), "errorCount"));

        assertEquals(200, num(find(r.spans(), "source", "/j9/boom"), "code"), all);
        assertEquals(1, num(find(urls, "url", "/j9/boom"), "errorCount"), all);
        assertEquals(0, num(find(urls, "url", "/j9/page"), "errorCount"), all);
    }
}
