/*
 * Test application that opens a Jedis pool on the loopback port given as the first argument. It
 * starts a trace whose sample filter accepts everything, runs several commands on one pooled
 * connection, then ends the trace.
 */
package apmtest.jedis;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisDataException;

/** Jedis 4 commands inside one traced request; the pool stays open until exit. */
public class Jedis4App {
    public static void main(String[] args) {
        JedisPool pool = new JedisPool("127.0.0.1", Integer.parseInt(args[0]));
        StartTraceRequest request = new StartTraceRequest("apmtest/jedis/Jedis4App", "main", null, null, null);
        request.setSampleFilter((source, method) -> true);
        TraceCollector.onStart(request);
        try (Jedis jedis = pool.getResource()) {
            jedis.set("k", "abcdefgh");
            jedis.get("k");
            // A key that was never set, so this GET is a miss.
            jedis.get("missing");
            System.out.println("BYTES " + new String(jedis.get("k".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            jedis.ping();
            try {
                // INCR on the non-numeric "abcdefgh" makes the server reply with an error, caught
                // here and printed.
                jedis.incr("k");
            } catch (JedisDataException expected) {
                System.out.println("INCR " + expected.getMessage());
            }
        }
        TraceCollector.onFinally();
    }
}
