package com.rendarel.apm.plugin.jetty12.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.jetty12.Jetty12App;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Jetty12UrlTest {

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value, String r) {
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + r));
    }

    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * Requests to a Jetty 12 application become URL rows and entry spans; the first continues the
     * caller's trace, the async one is finished when its async context completes; the health URL
     * is excluded and the 500 counts as an error and in its status group.
     */
    @Test
    void requestsBecomeUrlMetricsAndEntrySpans() throws Exception {
        AgentRun.Result r = AgentRun.main(Jetty12App.class).plugin("target/classes")
                .property("collector.Url.exclude", "[{\"method\":\"startwith\",\"pattern\":\"/app/health\"}]").run();
        String all = r.toString() + "\n--- trace.log\n" + String.join("\n", r.traces());
        assertEquals(0, r.exitCode(), all);
        assertTrue(r.output().contains("HELLO 200 trace=0af7651916cd43dd8448eb211c80319c"), all);

        List<Map<String, Object>> spans = r.spans();
        Map<String, Object> hello = find(spans, "source", "/app/hello", all);
        assertEquals("0af7651916cd43dd8448eb211c80319c", hello.get("traceId"));
        assertEquals("1-1", hello.get("spanId"));
        assertEquals("Jetty", hello.get("kind"));
        assertEquals("/app/hello?x=1", hello.get("realSource"));
        assertEquals(200, num(find(spans, "source", "/app/async", all), "code"), all);
        assertEquals(3, spans.size(), all);

        List<Map<String, Object>> urls = r.rows("Url", "url");
        assertEquals(1, num(find(urls, "url", "/app/hello", all), "invokeCount"));
        Map<String, Object> async = find(urls, "url", "/app/async", all);
        assertEquals(1, num(async, "invokeCount"));
        assertTrue(num(async, "maxTime") >= 40, all);
        assertEquals(1, num(find(urls, "url", "/app/fail", all), "errorCount"));
        assertTrue(urls.stream().noneMatch(m -> String.valueOf(m.get("url")).contains("health")), all);
        assertEquals(3, urls.size(), all);
        List<Map<String, Object>> groups = r.rows("Url", "statusGroup");
        assertEquals(2, num(find(groups, "statusGroup", "2xx", all), "count"));
        assertEquals(1, num(find(groups, "statusGroup", "5xx", all), "count"));
        assertTrue(r.tags().contains("Url"), all);
        // the request class gets its attribute slot too (its listener names it by internal name)
        assertTrue(r.apmLog().stream().anyMatch(l -> l.endsWith("instrumented org/eclipse/jetty/ee10/servlet/ServletContextRequest")),
                all);
    }
}
