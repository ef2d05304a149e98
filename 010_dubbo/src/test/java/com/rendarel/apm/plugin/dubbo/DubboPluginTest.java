/*
 * Runs DubboApp once under the agent before all tests, then checks the spans, metric rows and tags
 * the run reports. Both tests only read three pieces of static state: the run result, a dump of it
 * used in assertion messages, and the trace id parsed from the ENTRY line. Expected span ids
 * follow call order: 1 is the root, 1-1, 1-2 and 1-3 are the three consumer calls, and 1-n-1 is
 * the provider span under call n.
 */
package com.rendarel.apm.plugin.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.dubbo.DubboApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DubboPluginTest {

    /**
     * Interface plus version. It matches the serviceUniqueName of the metric rows and forms the
     * prefix of the consumer span's url tag.
     */
    private static final String SERVICE = "apmtest.dubbo.Greeter:1.0";

    private static AgentRun.Result run;

    /**
     * The run's description plus every trace line; it is attached to each assertion so a failure
     * shows what was reported.
     */
    private static String all;

    private static String traceId;

    @BeforeAll
    static void runProviderAndConsumer() throws Exception {
        // Dubbo makes its proxies with javassist, which the harness keeps off the class path as an agent jar.
        String javassist = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.matches(".*javassist-[^/\\\\]*\\.jar")).findFirst().orElseThrow();
        // Loads this module's compiled plugin, puts javassist first on the application class path
        // and opens java.lang. It also sets environment id 42, later expected as the x-apm-env-id
        // tag and as clusterId, and turns on provider invocation detail for the arguments and
        // result tags checked below.
        run = AgentRun.main(DubboApp.class).plugin("target/classes").classPathFirst(javassist)
                .jvmArg("--add-opens=java.base/java.lang=ALL-UNNAMED").property("apm.envId", "42")
                .property("collector.DubboProvider.invocationDetail", "true").run();
        all = run.toString() + "\n--- trace.log\n" + String.join("\n", run.traces());
        // A non-zero exit fails setup, so neither test runs against a broken run.
        assertEquals(0, run.exitCode(), all);
        // substring(6) drops the "ENTRY " prefix, leaving the trace id DubboApp printed.
        traceId = run.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        // Returns the first row whose key equals value; if none matches, the whole run dump goes
        // into the error.
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + all));
    }

    private static Map<String, Object> span(String spanId) throws Exception {
        // Also checks that the span belongs to the run's trace, so a span from another trace never
        // satisfies a lookup.
        Map<String, Object> span = find(run.spans(), "spanId", spanId);
        assertEquals(traceId, span.get("traceId"), all);
        return span;
    }

    private static long num(Map<String, Object> row, String key) {
        // Takes any Number type the row holds and widens it to long for assertEquals.
        return ((Number) row.get(key)).longValue();
    }

    /**
     * A consumer call becomes a client span; the provider continues the trace from the attachments
     * (trace id, next span id, environment id), tags the arguments, and both sides count the call;
     * the consumer collector gets Dubbo's version and the thread pools Dubbo made.
     */
    @Test
    void callsBecomeSpansAndMetricsOnBothSides() throws Exception {
        assertTrue(run.output().contains("RESULT hello ann"), all);
        Map<String, Object> consumer = span("1-1");
        assertEquals("DUBBO_CONSUMER", consumer.get("kind"));
        assertEquals(SERVICE + "#greet", ((Map<?, ?>) consumer.get("tags")).get("url"));
        assertEquals(200, num(consumer, "code"));
        Map<String, Object> provider = span("1-1-1");
        assertEquals("DUBBO_PROVIDER", provider.get("kind"));
        assertEquals("42", ((Map<?, ?>) provider.get("tags")).get("x-apm-env-id"), all);
        assertEquals("hello ann", ((Map<?, ?>) provider.get("tags")).get("result"));
        assertEquals("[ann]", ((Map<?, ?>) provider.get("tags")).get("arguments"), all);

        Map<String, Object> consumed = find(run.rows("DubboConsumer", "invocation"), "serviceUniqueName", SERVICE);
        assertEquals("greet", consumed.get("method"));
        // 3 includes the failed and timed-out calls, since each greet reaches the provider exactly
        // once.
        assertEquals(3, num(consumed, "invokeCount"), all);
        Map<String, Object> served = find(run.rows("DubboProvider", "invocation"), "serviceUniqueName", SERVICE);
        assertEquals(3, num(served, "invokeCount"), all);
        // Cluster rows are keyed by the apm.envId property, 42.
        assertEquals(3, num(find(run.rows("DubboProvider", "cluster"), "clusterId", "42"), "invokeCount"), all);
        assertTrue(run.tags().contains("Dubbo"), all);
        // find throws when no version row says 2.6.12, so this line is itself the assertion.
        find(run.rows("DubboConsumer", "version"), "version", "2.6.12");
        assertTrue(run.rows("DubboConsumer", "threadPool").stream().anyMatch(m -> "fixed".equals(m.get("poolType"))
                && String.valueOf(m.get("poolId")).startsWith("DubboServerHandler-")), all);
    }

    /**
     * A provider exception fails both sides' spans and stats; a consumer timeout (the call throws,
     * no Result) still closes the consumer's span and stats.
     */
    @Test
    void failedAndTimedOutCallsAreClosedAsErrors() throws Exception {
        assertTrue(run.output().contains("FAILED boom java.lang.IllegalArgumentException"), all);
        assertTrue(run.output().contains("FAILED slow com.alibaba.dubbo.rpc.RpcException"), all);
        // 1-2-1 is the provider span of the second call, greet("boom").
        Map<String, Object> boom = span("1-2-1");
        assertEquals(500, num(boom, "code"));
        assertEquals(Boolean.TRUE, boom.get("hasError"));
        // The consumer span of the same call is failed as well.
        assertEquals(Boolean.TRUE, span("1-2").get("hasError"));

        // The third call, greet("slow"), timed out; only its consumer span is checked.
        Map<String, Object> timedOut = span("1-3");
        assertEquals("DUBBO_CONSUMER", timedOut.get("kind"));
        assertEquals(500, num(timedOut, "code"));
        assertEquals(Boolean.TRUE, timedOut.get("hasError"), all);
        // The app caught both exceptions, so the root span stays free of error.
        assertEquals(Boolean.FALSE, span("1").get("hasError"), all);

        Map<String, Object> consumed = find(run.rows("DubboConsumer", "invocation"), "serviceUniqueName", SERVICE);
        // 2 errors: boom and slow. runningCount 0 shows the timed-out call was closed despite
        // having no Result.
        assertEquals(2, num(consumed, "errorCount"), all);
        assertEquals(0, num(consumed, "runningCount"), all);
        assertTrue(String.valueOf(consumed.get("lastError")).contains("RpcException"), all);
        // Only boom failed on the provider; the slow call finished there after the consumer had
        // given up.
        assertEquals(1, num(find(run.rows("DubboProvider", "invocation"), "serviceUniqueName", SERVICE), "errorCount"));
        List<Map<String, Object>> codes = run.rows("DubboConsumer", "resultCode");
        // Both consumer failures are counted under the result code failure.
        assertEquals(2, num(find(codes, "code", "failure"), "count"), all);
    }
}
