/*
 * Test program that connects to a single Redis server on the port given in args[0]. Inside one
 * traced request, it sets key k, reads it back, reads a missing key and prints both results.
 */
package apmtest.redisson;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.redisson.Redisson;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/** Redisson commands inside one traced request. */
public class RedissonApp {
    public static void main(String[] args) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:" + args[0])
                .setConnectionMinimumIdleSize(1).setConnectionPoolSize(2);
        RedissonClient client = Redisson.create(config);
        StartTraceRequest request = new StartTraceRequest("apmtest/redisson/RedissonApp", "main", null, null, null);
        // Accepts every source and method, so the request is traced.
        request.setSampleFilter((source, method) -> true);
        TraceCollector.onStart(request);
        RBucket<String> bucket = client.getBucket("k", StringCodec.INSTANCE);
        bucket.set("v");
        System.out.println("GET " + bucket.get());
        // The missing key reads back as null, yet the test still counts this GET as a hit, because
        // it completed without error.
        System.out.println("MISSING " + client.getBucket("missing", StringCodec.INSTANCE).get());
        // The trace is closed before shutdown, while the client is still open.
        TraceCollector.onFinally();
        client.shutdown();
    }
}
