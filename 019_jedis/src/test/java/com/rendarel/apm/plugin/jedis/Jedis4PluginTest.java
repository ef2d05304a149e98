/*
 * Runs Jedis4App under the agent against a Redis server started for the test, with body parsing on
 * and a parse length of 6. It then checks detail rows, spans, pool rows, client info and tags.
 * Detail rows are indexed by command name so each command's counters can be asserted directly.
 */
package com.rendarel.apm.plugin.jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apmtest.jedis.Jedis4App;
import com.rendarel.apm.plugin.redis.collector.RedisServerProcess;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Jedis4PluginTest {

    /**
     * Jedis 4 commands become Redis spans and command metrics (hits, misses, errors), the skip list
     * keeps PING out, the body and each argument are cut to parseRedisLength bytes, and the pool and
     * client info are reported.
     */
    @Test
    @SuppressWarnings("unchecked")
    void commandsBecomeSpansAndMetrics() throws Exception {
        AgentRun.Result r;
        int port;
        // The server is closed when this block ends, before any assertion; port is kept outside it
        // so the pool row can be compared later.
        try (RedisServerProcess redis = RedisServerProcess.start()) {
            port = redis.getPort();
            r = AgentRun.main(Jedis4App.class).args(String.valueOf(port))
                    .plugin("target/classes").plugin(RedisServerProcess.classPathEntry("redis_collector"))
                    .property("collector.Redis.redisParseBody", "true")
                    .property("collector.Redis.parseRedisLength", "6")
                    .run();
        }
        assertEquals(0, r.exitCode(), r.toString());

        // If two rows carry the same command, the later one replaces the earlier in this map.
        Map<String, Map<String, Object>> byCommand = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : r.rows("Redis", "redisDetail")) {
            assertEquals("127.0.0.1", row.get("host"), r.toString());
            byCommand.put((String) row.get("command"), row);
        }
        // Jedis4App issues three GETs: "k" as a string and as bytes both hit, and "missing"
        // misses, giving 3 invocations, 2 hits and 1 miss.
        assertEquals(3.0, byCommand.get("get").get("invokeCount"), r.toString());
        assertEquals(2.0, byCommand.get("get").get("hitCount"), r.toString());
        assertEquals(1.0, byCommand.get("get").get("missCount"), r.toString());
        assertEquals(1.0, byCommand.get("set").get("invokeCount"), r.toString());
        assertEquals(1.0, byCommand.get("incr").get("errorCount"), r.toString());
        assertTrue(!byCommand.containsKey("ping"), r.toString());

        Map<String, Object> bytesGet = null;
        int redisSpans = 0;
        for (Map<String, Object> span : r.spans()) {
            if ("Redis".equals(span.get("kind"))) {
                redisSpans++;
                Map<String, Object> tags = (Map<String, Object>) span.get("tags");
                assertEquals("127.0.", tags.get("host"), span.toString());
                // "abcdefgh" cut to six bytes is "abcdef". Both GETs of "k" return it, so bytesGet
                // ends as the later such span; only its operation is checked.
                if ("abcdef".equals(tags.get("result"))) {
                    bytesGet = span;
                }
                if ("incr".equals(span.get("operation"))) {
                    assertEquals(Boolean.TRUE, span.get("hasError"), span.toString());
                }
                if ("set".equals(span.get("operation"))) {
                    // Each argument is cut on its own: "k" stays whole, the value becomes
                    // "abcdef", and they are joined with a comma.
                    assertEquals("k,abcdef", tags.get("args"), span.toString());
                }
            }
        }
        // Five spans: one set, three gets and one incr; the skipped PING adds none.
        assertEquals(5, redisSpans, r.traces().toString());
        assertEquals("get", bytesGet.get("operation"), r.traces().toString());

        List<Map<String, Object>> pools = r.rows("Jedis", "jedisPool");
        assertEquals("127.0.0.1:" + port, pools.get(0).get("hostAndPort"), r.toString());
        Map<String, Object> info = r.rows("Jedis", "clientInfo").get(0);
        assertEquals("4.4.8", info.get("version"), r.toString());
        assertEquals("standalone", info.get("mode"), r.toString());
        assertTrue(r.tags().contains("Jedis") && r.tags().contains("Redis"), r.toString());
    }
}
