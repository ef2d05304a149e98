/*
 * Runs Log4j2App once under the agent with this module's plugin and the shared 011_common plugin.
 * It then checks the printed lines, the exception rows, the log4j2 version row and the first span.
 */
package com.rendarel.apm.plugin.exception.log4j2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.log4j2.Log4j2App;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Log4j2PluginTest {

    /**
     * Log4j2 errors become exception metrics and fail the current span; the trace id reaches the
     * log context (the layout's %X) and hand-made events, and leaves it with the request.
     */
    @Test
    void errorLogsBecomeMetricsAndTraceIdsReachTheLogContext() throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String common = Arrays.stream(cp.split(File.pathSeparator)).filter(e -> e.contains("011_common"))
                .findFirst().orElseThrow();
        AgentRun.Result r = AgentRun.main(Log4j2App.class).plugin("target/classes").plugin(common).run();
        assertEquals(0, r.exitCode(), r.toString());
        List<String> out = r.output();
        String traceId = out.stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);

        assertTrue(out.contains("EVENT " + traceId), r.toString());
        // Expected lines have the form LOG <level> [<trace id>] <message>; both the warning and
        // the error carry the request's id.
        assertTrue(out.contains("LOG WARN [" + traceId + "] slow gateway"), r.toString());
        assertTrue(out.contains("LOG ERROR [" + traceId + "] payment 9 failed"), r.toString());
        // The empty brackets show that the trace id left the log context when the request ended.
        assertTrue(out.contains("LOG ERROR [] after the request"), r.toString());

        List<Map<String, Object>> rows = r.rows("Exception", "exception");
        // 2 rows, one for the IOException error and one for the plain error after the request; the
        // warning produces none.
        assertEquals(2, rows.size(), r.toString());
        Map<String, Object> traced = rows.stream().filter(m -> "java.io.IOException".equals(m.get("exceptionType")))
                .findFirst().orElseThrow();
        assertEquals("payments", traced.get("className"));
        assertEquals("log4j2_ERROR", traced.get("logType"));
        assertEquals(traceId, traced.get("errorTraceId"));
        assertTrue(rows.stream().anyMatch(m -> "NONE".equals(m.get("exceptionType"))), r.toString());
        // 2.17.2 is the log4j2 version expected in the log4j2 column of the version row.
        assertEquals("2.17.2", r.rows("Exception", "version").get(0).get("log4j2"), r.toString());

        Map<String, Object> span = r.spans().get(0);
        assertEquals(Boolean.TRUE, span.get("spanError"), r.toString());
        assertEquals("LOG_ERR", span.get("errorReasons"));
        assertEquals("java.io.IOException", ((Map<?, ?>) span.get("tags")).get("exceptionType"));
    }
}
