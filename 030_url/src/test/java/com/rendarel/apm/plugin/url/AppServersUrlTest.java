package com.rendarel.apm.plugin.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.appservers.AppServersApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One run of an application served by the two application server stand-ins under the agent.
 */
class AppServersUrlTest {

    private static final String TRACE = "0af7651916cd43dd8448eb211c80319c";

    static AgentRun.Result r;

    static String all;

    @BeforeAll
    static void run() throws Exception {
        // 029 holds the listener of the container that 030's interceptor serves; 020 the LogUtils it logs through
        String[] plugins = Arrays.stream(System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")).split(File.pathSeparator))
                .filter(e -> e.contains("029_url") || e.contains("020_url")).toArray(String[]::new);
        r = AgentRun.main(AppServersApp.class).plugin("target/classes").plugin(plugins[0]).plugin(plugins[1]).run();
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
     * A page continues the caller's trace (its id comes back in the response) and counts under its
     * URL; a request whose handling threw counts as an error although the status still read 200.
     */
    private static void served(String server, String kind) throws Exception {
        assertTrue(r.output().contains("PAGE /" + server + " 200 trace=" + TRACE), all);
        Map<String, Object> span = find(r.spans(), "source", "/" + server + "/page");
        assertEquals(TRACE, span.get("traceId"));
        assertEquals("1-3", span.get("spanId"));
        assertEquals(kind, span.get("kind"));
        assertEquals("/" + server + "/page?id=7", span.get("realSource"));
        List<Map<String, Object>> urls = r.rows("Url", "url");
        assertEquals(1, num(find(urls, "url", "/" + server + "/page"), "invokeCount"));
        assertEquals(0, num(find(urls, "url", "/" + server + "/page"), "errorCount"));
        assertTrue(r.output().contains("GOT /" + server + "/boom 500"), all);
        assertEquals(200, num(find(r.spans(), "source", "/" + server + "/boom"), "code"), all);
        assertEquals(1, num(find(urls, "url", "/" + server + "/boom"), "errorCount"), all);
    }

    @Test
    void apusicRequestsBecomeUrlMetricsAndSpans() throws Exception {
        served("aas", "Apusic");
    }

    @Test
    void besRequestsBecomeUrlMetricsAndSpans() throws Exception {
        served("bes", "Bes");
    }
}
