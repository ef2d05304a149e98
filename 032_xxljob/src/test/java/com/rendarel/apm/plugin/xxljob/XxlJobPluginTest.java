/*
 * Runs XxlJobApp once under the agent, with this module's compiled classes as the plugin. It then
 * checks the spans, the xxl-job and exception rows, the tags and the lines the app printed.
 * runJobs does the run a single time and both tests read the shared result. Each assertion message
 * includes the full run dump held in all, so a failure shows what was collected.
 */
package com.rendarel.apm.plugin.xxljob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.xxljob.XxlJobApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XxlJobPluginTest {

    private static AgentRun.Result run;

    private static String all;

    @BeforeAll
    static void runJobs() throws Exception {
        run = AgentRun.main(XxlJobApp.class).plugin("target/classes").run();
        // The dump is the result's string form followed by the lines of the trace log.
        all = run.toString() + "\n--- trace.log\n" + String.join("\n", run.traces());
        // A nonzero exit code fails the setup, so no test runs against a broken agent run.
        assertEquals(0, run.exitCode(), all);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        // Only the first matching row is returned; if none matches, the AssertionError carries the
        // whole dump.
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + all));
    }

    private static long num(Map<String, Object> row, String key) {
        // Values can come back as different Number types, and longValue makes all of them
        // comparable as long.
        return ((Number) row.get(key)).longValue();
    }

    private static String handler(String method) {
        // The handler's class in Class.toString form, then '#' and the method name; for report
        // this gives "class apmtest.xxljob.XxlJobApp#report".
        return "class apmtest.xxljob.XxlJobApp#" + method;
    }

    /** A handler run becomes a root span of kind xxl-job tagged with the job id, and per-handler stats. */
    @Test
    void handlerRunBecomesSpanAndStats() throws Exception {
        assertTrue(run.output().contains("REPORT p7"), all);
        Map<String, Object> span = find(run.spans(), "source", handler("report"));
        assertEquals("xxl-job", span.get("kind"));
        // The job id is compared as the string "7", although the app passes the long 7.
        assertEquals("7", ((Map<?, ?>) span.get("tags")).get("jobId"), all);
        assertEquals(200, ((Number) span.get("code")).intValue());
        assertEquals(Boolean.FALSE, span.get("hasError"), all);
        Map<String, Object> row = find(run.rows("xxl-job", "xxl-job-handler"), "method", handler("report"));
        assertEquals(1, num(row, "invokeCount"));
        assertEquals(0, num(row, "errorCount"));
        // runningCount has returned to 0 because the handler had finished by the time of
        // collection.
        assertEquals(0, num(row, "runningCount"));
        assertTrue(run.tags().contains("xxl-job"), all);
    }

    /** A failure code counts as an error; a thrown exception marks the span and is counted by type. */
    @Test
    void failedRunsAreCounted() throws Exception {
        List<Map<String, Object>> rows = run.rows("xxl-job", "xxl-job-handler");
        // refuse returns normally; only the handle code 500 it sets makes it count as an error.
        assertEquals(1, num(find(rows, "method", handler("refuse")), "errorCount"), all);
        assertEquals(500, ((Number) find(run.spans(), "source", handler("refuse")).get("code")).intValue());

        // main prints the cause of what execute threw, so this line shows the handler's own
        // exception type and message.
        assertTrue(run.output().contains("THROWN java.lang.IllegalStateException: disk full"), all);
        assertEquals(1, num(find(rows, "method", handler("crash")), "exceptionCount"), all);
        Map<String, Object> span = find(run.spans(), "source", handler("crash"));
        assertEquals(Boolean.TRUE, span.get("hasError"), all);
        assertEquals("java.lang.IllegalStateException", span.get("errorReasons"), all);
        Map<String, Object> ex = find(run.rows("xxl-job", "exception"), "exceptionType", "java.lang.IllegalStateException");
        assertEquals(1, num(ex, "count"));
        assertEquals("disk full", ex.get("message"));
    }
}
