/*
 * Checks the plugin end to end. Before the tests, a local PostgreSQL server is started, and PgApp
 * runs once under the agent with the plugin from target/classes and parseOriginSql on. The server
 * is then stopped. Both tests read that single run's metric rows, spans and output. find picks the
 * first row whose column equals a value, and num reads a numeric column as a long.
 */
package com.rendarel.apm.plugin.gaussdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.pg.PgApp;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PgApp against a PostgreSQL server on loopback, through the old driver API, under the agent.
 */
class GaussDbPluginTest {

    private static AgentRun.Result r;

    private static String url;

    private static String all;

    @BeforeAll
    static void runApp() throws Exception {
        // The server lives only for the run; the results are kept in static fields and checked
        // after it closes.
        try (PgServer pg = PgServer.start()) {
            url = pg.url();
            r = AgentRun.main(PgApp.class).plugin("target/classes").property("collector.GaussDb.parseOriginSql", "true")
                    .args(url).run();
        }
        // The full output plus the trace log, used as the message of each assertion.
        all = r + "\n--- trace.log\n" + String.join("\n", r.traces());
        // Checked in @BeforeAll, so a failing run stops the class before any test reads its
        // results.
        assertEquals(0, r.exitCode(), all);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        // A missing row fails with the key, the value and the full run output.
        return rows.stream().filter(m -> value.equals(m.get(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + "=" + value + "\n" + all));
    }

    private static long num(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    /**
     * SQL inside a traced request: per-SQL and per-connection metrics, and one client span per
     * statement with the SQL, its parameter values and the connection target.
     */
    @Test
    void sqlBecomesMetricsAndSpans() throws Exception {
        List<Map<String, Object>> sql = r.rows("GaussDb", "sql");
        Map<String, Object> insert = find(sql, "sql", "INSERT INTO items (id, name) VALUES (?, ?)");
        assertEquals(2, num(insert, "invokeCount"));
        assertEquals(2, num(insert, "writeRows"));
        Map<String, Object> select = find(sql, "sql", "SELECT name FROM items WHERE id > ?");
        assertEquals(1, num(select, "invokeCount"));
        assertEquals(2, num(select, "readRows"));
        assertEquals(0, num(select, "writeRows"));

        Map<String, Object> connection = find(r.rows("GaussDb", "connection"), "connection", url);
        // Six statements ran on this target: the create, two inserts, the select, the failing
        // query, and the untraced count query.
        assertEquals(6, num(connection, "invokeCount"), all);
        // Two rows from the select plus the single row of the count query. The writes are the two
        // inserts.
        assertEquals(3, num(connection, "readRows"), all);
        assertEquals(2, num(connection, "writeRows"), all);
        // One connection opened inside the trace and one outside it.
        assertEquals(2, num(connection, "createdCount"), all);
        assertEquals("9.4", r.rows("GaussDb", "version").get(0).get("version"));
        assertTrue(r.tags().contains("GaussDb"), all);

        // The trace id is the text of PgApp's ENTRY line after its six-character prefix.
        String traceId = r.output().stream().filter(l -> l.startsWith("ENTRY ")).findFirst().orElseThrow().substring(6);
        List<Map<String, Object>> spans = r.spans().stream().filter(s -> "GaussDb".equals(s.get("kind")))
                .collect(Collectors.toList());
        // One span for each of the five statements run inside the trace.
        assertEquals(5, spans.size(), all);
        assertTrue(spans.stream().allMatch(s -> traceId.equals(s.get("traceId")) && "CLIENT".equals(s.get("otelKind"))),
                all);
        // Span 1-2 is the first insert, so originSql carries the values 1 and 'item1' written in.
        Map<?, ?> insertTags = (Map<?, ?>) find(spans, "spanId", "1-2").get("tags");
        assertEquals("INSERT INTO items (id, name) VALUES (1, 'item1')", insertTags.get("originSql"));
        assertEquals("1", insertTags.get("rowWriteCount"));
        assertEquals(url, insertTags.get("connection"));
        assertEquals("2", ((Map<?, ?>) find(spans, "spanId", "1-4").get("tags")).get("rowReadCount"));
    }

    /**
     * A failing statement counts as an error and fails its span; closed connections are counted;
     * a statement outside a traced request is counted without a span.
     */
    @Test
    void failuresClosesAndUntracedStatements() throws Exception {
        Map<String, Object> missing = find(r.rows("GaussDb", "sql"), "sql", "SELECT * FROM missing");
        // Only the missing-table query failed. That gives one error on its SQL, one on the target,
        // and one PSQLException in the exception model.
        assertEquals(1, num(missing, "errorCount"));
        Map<String, Object> connection = find(r.rows("GaussDb", "connection"), "connection", url);
        assertEquals(1, num(connection, "errorCount"));
        // Both connections are closed by try-with-resources, so activeCount, created minus
        // destroyed, is 0.
        assertEquals(2, num(connection, "destroyedCount"));
        assertEquals(0, num(connection, "activeCount"));
        assertEquals(1, num(find(r.rows("GaussDb", "exception"), "exceptionType", "org.postgresql.util.PSQLException"),
                "count"));
        Map<String, Object> failed = find(r.spans(), "spanId", "1-5");
        assertEquals(Boolean.TRUE, failed.get("spanError"), all);

        String untraced = "SELECT count(*) FROM items WHERE id > ?";
        assertEquals(1, num(find(r.rows("GaussDb", "sql"), "sql", untraced), "invokeCount"));
        // The untraced statement is counted in the sql model but no span carries its text.
        assertTrue(r.spans().stream().noneMatch(s -> untraced.equals(((Map<?, ?>) s.get("tags")).get("sql"))), all);
    }
}
