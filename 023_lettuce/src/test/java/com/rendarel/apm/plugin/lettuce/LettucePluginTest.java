/*
 * Starts a Redis server and runs LettuceApp under the agent with this plugin and the shared redis
 * collector. It then checks the metric rows, the Redis spans and the Lettuce client info that the
 * run wrote.
 */
package com.rendarel.apm.plugin.lettuce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.lettuce.LettuceApp;
import com.rendarel.apm.plugin.redis.collector.RedisServerProcess;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LettucePluginTest {

    /**
     * Lettuce commands, created on the caller's thread and written on netty's, become Redis spans
     * (with their OpenTelemetry attributes) and command metrics with hits, misses and errors; the
     * client info carries version and mode.
     */
    @Test
    @SuppressWarnings("unchecked")
    void commandsBecomeSpansAndMetrics() throws Exception {
        AgentRun.Result r;
        int port;
        // The server is stopped once the run returns, before any result is checked.
        try (RedisServerProcess redis = RedisServerProcess.start()) {
            port = redis.getPort();
            // Loads this module's classes and the redis_collector entry as plugins and passes the
            // port to the app.
            r = AgentRun.main(LettuceApp.class).args(String.valueOf(port))
                    .plugin("target/classes").plugin(RedisServerProcess.classPathEntry("redis_collector"))
                    .run();
        }
        assertEquals(0, r.exitCode(), r.toString());

        // Rows are keyed by command, so a duplicate command would keep only its last row.
        Map<String, Map<String, Object>> byCommand = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : r.rows("Redis", "redisDetail")) {
            byCommand.put((String) row.get("command"), row);
        }
        // Two gets: one hit on k and one miss on the missing key.
        assertEquals(2.0, byCommand.get("get").get("invokeCount"), r.toString());
        assertEquals(1.0, byCommand.get("get").get("hitCount"), r.toString());
        assertEquals(1.0, byCommand.get("get").get("missCount"), r.toString());
        assertEquals(1.0, byCommand.get("set").get("invokeCount"), r.toString());
        // incr fails on a non-numeric value and counts as an error.
        assertEquals(1.0, byCommand.get("incr").get("errorCount"), r.toString());
        // ping is skipped by the interceptor, so it has no row.
        assertTrue(!byCommand.containsKey("ping"), r.toString());

        // Counts spans of kind Redis and checks each span's tags and attributes against its
        // operation.
        int redisSpans = 0;
        for (Map<String, Object> span : r.spans()) {
            if ("Redis".equals(span.get("kind"))) {
                redisSpans++;
                Map<String, Object> tags = (Map<String, Object>) span.get("tags");
                assertEquals("127.0.0.1:" + port, tags.get("host"), span.toString());
                assertEquals(span.get("operation"), tags.get("option"), span.toString());
                assertEquals(span.get("operation"), ((Map<String, Object>) span.get("attributes")).get("db.statement"),
                        span.toString());
                // Only the incr span carries an error.
                assertEquals("incr".equals(span.get("operation")), span.get("hasError"), span.toString());
            }
        }
        // Four spans: set, two gets and incr; ping makes none.
        assertEquals(4, redisSpans, r.traces().toString());

        Map<String, Object> info = r.rows("Lettuce", "clientInfo").get(0);
        // Version of the Lettuce jar on the test class path, read from RedisClient's jar.
        assertEquals("5.3.7.RELEASE", info.get("version"), r.toString());
        // LettuceApp uses RedisClient, not RedisClusterClient, so the mode is standalone.
        assertEquals("standalone", info.get("mode"), r.toString());
    }
}
