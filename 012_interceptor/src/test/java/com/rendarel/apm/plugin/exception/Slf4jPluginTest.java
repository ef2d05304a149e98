/*
 * Starts Slf4jApp under the agent with this module's plugin and the shared common plugin, once per
 * test with different properties. It then checks the exception rows, the version row and the
 * single span. run takes properties as alternating key and value strings; row looks up an
 * exception row by its exceptionType.
 */
package com.rendarel.apm.plugin.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.slf4j.Slf4jApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Slf4jPluginTest {

    /**
     * The shared collector (011_common) as the agent's other plugin jar.
     */
    static String commonPlugin() {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Fails with an AssertionError before any JVM is started when no class path entry contains
        // 011_common.
        return Arrays.stream(cp.split(File.pathSeparator)).filter(e -> e.contains("011_common")).findFirst()
                .orElseThrow(() -> new AssertionError("011_common not on the class path"));
    }

    static AgentRun.Result run(String... properties) throws Exception {
        AgentRun run = AgentRun.main(Slf4jApp.class).plugin("target/classes").plugin(commonPlugin());
        // Reads properties in pairs, key then value; an odd count leaves the last key without a
        // value and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            run.property(properties[i], properties[i + 1]);
        }
        AgentRun.Result r = run.run();
        assertEquals(0, r.exitCode(), r.toString());
        return r;
    }

    static Map<String, Object> row(AgentRun.Result r, String exceptionType) throws Exception {
        return r.rows("Exception", "exception").stream().filter(m -> exceptionType.equals(m.get("exceptionType")))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + exceptionType + "\n" + r));
    }

    /**
     * SLF4J error calls become exception metrics, and the one inside a traced request marks its
     * span failed.
     */
    @Test
    void errorLogsBecomeExceptionMetricsAndFailTheSpan() throws Exception {
        AgentRun.Result r = run();
        // substring(6) strips the "ENTRY " prefix printed by Slf4jApp.
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);

        Map<String, Object> traced = row(r, "java.lang.IllegalStateException");
        assertEquals("orders", traced.get("className"));
        // Expects logType sl4j_simple_error: the simple binding, at error level.
        assertEquals("sl4j_simple_error", traced.get("logType"));
        assertEquals(1, ((Number) traced.get("count")).intValue());
        // The row holds the formatted message, with the argument 7 filled in.
        assertEquals("order 7 failed", traced.get("message"));
        assertTrue(((String) traced.get("stackTrace")).contains("no stock"), r.toString());
        assertEquals(traceId, traced.get("errorTraceId"));
        // The plain error has no throwable, so it is reported under exceptionType NONE; it was
        // logged after onFinally, so it has no trace id.
        Map<String, Object> untraced = row(r, "NONE");
        assertEquals("outside", untraced.get("message"));
        assertNull(untraced.get("errorTraceId"));
        // 1.7.36 is the slf4j-simple version expected in the slf4jSimple column of the one version
        // row.
        assertEquals("1.7.36", r.rows("Exception", "version").get(0).get("slf4jSimple"), r.toString());

        List<Map<String, Object>> spans = r.spans();
        // Only the root span exists: the log call tags and fails that span rather than opening a
        // child.
        assertEquals(1, spans.size(), r.toString());
        Map<String, Object> span = spans.get(0);
        assertEquals(Boolean.TRUE, span.get("spanError"));
        assertEquals("LOG_ERR", span.get("errorReasons"));
        Map<?, ?> tags = (Map<?, ?>) span.get("tags");
        assertEquals("java.lang.IllegalStateException", tags.get("exceptionType"));
        // exceptionMsg joins the log message and the exception's own message with a comma.
        assertEquals("order 7 failed,no stock", tags.get("exceptionMsg"));
    }

    /**
     * With messages filtered and logError off, the message is masked and the span only flagged.
     */
    @Test
    void filteredMessageAndSpanFlaggedOnly() throws Exception {
        // apm.filterLogMessage masks messages, and collector.Exception.logError set to false keeps
        // the error log from setting spanError.
        AgentRun.Result r = run("apm.filterLogMessage", "true", "collector.Exception.logError", "false");
        assertEquals("****", row(r, "java.lang.IllegalStateException").get("message"));
        Map<String, Object> span = r.spans().get(0);
        // spanError is absent or false while hasError is true, so the span is only flagged.
        assertFalse(Boolean.TRUE.equals(span.get("spanError")), r.toString());
        assertEquals(Boolean.TRUE, span.get("hasError"));
        // Only the log message is masked; the exception's message "no stock" stays readable.
        assertEquals("****,no stock", ((Map<?, ?>) span.get("tags")).get("exceptionMsg"));
    }
}
