/*
 * Starts a local Redis server and runs RedissonApp against its port under the agent, with this
 * module and the redis collector as plugins. It then checks the Redis command rows, the Redis
 * spans and the Redisson client info row.
 */
package com.rendarel.apm.plugin.redisson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import apmtest.redisson.RedissonApp;
import com.rendarel.apm.plugin.redis.collector.RedisServerProcess;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RedissonPluginTest {

    /**
     * Redisson commands become async Redis spans and command metrics; the client info carries the
     * version, the mode and the address from the Config.
     */
    @Test
    @SuppressWarnings("unchecked")
    void commandsBecomeSpansAndMetrics() throws Exception {
        AgentRun.Result r;
        int port;
        // The server is closed once the app has run; the assertions afterwards only read the
        // recorded result.
        try (RedisServerProcess redis = RedisServerProcess.start()) {
            port = redis.getPort();
            r = AgentRun.main(RedissonApp.class).args(String.valueOf(port))
                    .plugin("target/classes").plugin(RedisServerProcess.classPathEntry("redis_collector"))
                    .run();
        }
        assertEquals(0, r.exitCode(), r.toString());

        // Rows keyed by command name; a later row for the same command replaces an earlier one.
        Map<String, Map<String, Object>> byCommand = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : r.rows("Redis", "redisDetail")) {
            byCommand.put((String) row.get("command"), row);
        }
        // Two gets, one for the existing key and one for the missing key; metric values arrive as
        // doubles, hence 2.0.
        assertEquals(2.0, byCommand.get("get").get("invokeCount"), r.toString());
        // a command that completes without error counts as a hit
        assertEquals(2.0, byCommand.get("get").get("hitCount"), r.toString());
        assertEquals(1.0, byCommand.get("set").get("invokeCount"), r.toString());

        int redisSpans = 0;
        for (Map<String, Object> span : r.spans()) {
            if ("Redis".equals(span.get("kind"))) {
                redisSpans++;
                Map<String, Object> tags = (Map<String, Object>) span.get("tags");
                assertEquals("127.0.0.1:" + port, tags.get("host"), span.toString());
                // The option tag must equal the span's operation name.
                assertEquals(span.get("operation"), tags.get("option"), span.toString());
                assertEquals(Boolean.TRUE, span.get("async"), span.toString());
            }
        }
        // Three spans, one set and two gets, each marked async because it ends on the completing
        // thread.
        assertEquals(3, redisSpans, r.traces().toString());

        Map<String, Object> info = r.rows("Redisson", "clientInfo").get(0);
        // The expected version must match the Redisson library on the test class path.
        assertEquals("3.16.8", info.get("version"), r.toString());
        assertEquals("standalone", info.get("mode"), r.toString());
        // nodes holds the address string exactly as it was given to the Config.
        assertEquals("redis://127.0.0.1:" + port, info.get("nodes"), r.toString());
    }
}
