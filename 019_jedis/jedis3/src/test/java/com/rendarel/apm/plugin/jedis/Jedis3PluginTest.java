/*
 * Starts a Redis server process, runs Jedis3App against its port under the agent with this
 * module's classes plus the 019_jedis and redis_collector entries, then checks the first jedisPool
 * row and the first clientInfo row.
 */
package com.rendarel.apm.plugin.jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import apmtest.jedis3.Jedis3App;
import com.rendarel.apm.plugin.redis.collector.RedisServerProcess;
import com.rendarel.apm.testsupport.AgentRun;

import java.util.Map;

import org.junit.jupiter.api.Test;

class Jedis3PluginTest {

    /**
     * With Jedis 3 the agent reports the pool (through JedisPool's internalPool field), the client
     * version and the connection a BinaryJedis constructor registered.
     */
    @Test
    void poolAndClientInfo() throws Exception {
        AgentRun.Result r;
        int port;
        // try-with-resources stops the server as soon as the run returns, so every check works on
        // the recorded result; port is kept for the hostAndPort comparison.
        try (RedisServerProcess redis = RedisServerProcess.start()) {
            port = redis.getPort();
            r = AgentRun.main(Jedis3App.class).args(String.valueOf(port))
                    .plugin("target/classes").plugin(RedisServerProcess.classPathEntry("019_jedis"))
                    .plugin(RedisServerProcess.classPathEntry("redis_collector"))
                    .run();
        }
        assertEquals(0, r.exitCode(), r.toString());
        Map<String, Object> pool = r.rows("Jedis", "jedisPool").get(0);
        assertEquals("127.0.0.1:" + port, pool.get("hostAndPort"), r.toString());
        // borrowed is compared with the Double 1.0, so the row must hold it as a floating-point
        // number, not an integer.
        assertEquals(1.0, pool.get("borrowed"), r.toString());
        Map<String, Object> info = r.rows("Jedis", "clientInfo").get(0);
        assertEquals("3.10.0", info.get("version"), r.toString());
        assertEquals("127.0.0.1", info.get("connections"), r.toString());
    }
}
