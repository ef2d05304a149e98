/*
 * Test application that connects to a local Redis on the port given as the first argument. It runs
 * set, two gets, ping and a failing incr inside one sampled trace, then closes the trace and the
 * client.
 */
package apmtest.lettuce;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

/** Lettuce commands inside one traced request. */
public class LettuceApp {
    public static void main(String[] args) {
        // args[0] must be the port; the test passes the port of the server it started.
        RedisClient client = RedisClient.create("redis://127.0.0.1:" + args[0]);
        StatefulRedisConnection<String, String> connection = client.connect();
        RedisCommands<String, String> commands = connection.sync();
        StartTraceRequest request = new StartTraceRequest("apmtest/lettuce/LettuceApp", "main", null, null, null);
        // A sampling filter that accepts every call, so this trace is recorded.
        request.setSampleFilter((source, method) -> true);
        TraceCollector.onStart(request);
        commands.set("k", "v");
        commands.get("k");
        // This key was never set, so the get produces a miss.
        commands.get("missing");
        commands.ping();
        try {
            // k holds v, which is not a number, so Redis rejects INCR; the exception is expected
            // and printed.
            commands.incr("k");
        } catch (RedisCommandExecutionException expected) {
            System.out.println("INCR " + expected.getMessage());
        }
        // The trace ends before the connection closes, so all command spans fall inside it.
        TraceCollector.onFinally();
        connection.close();
        client.shutdown();
    }
}
