/*
 * Traces Redisson commands asynchronously. For each command sent on a connection, whether single
 * or inside a batch, it starts a span and detaches it from the sending thread. It then registers a
 * completion callback on the command's future, carrying the host:port, command name, span and
 * nanosecond start time. Any failure in this work is logged and never reaches the caller. onError
 * and onFinally do nothing.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;
import com.rendarel.apm.plugin.redisson.RedissonEndOperationListener;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;
import org.redisson.misc.RedissonPromise;

/**
 * On RedisConnection.send, opens a client span per command (each command of a batch), detaches it
 * from the thread and hands it with the start time to a RedissonEndOperationListener, which ends
 * it when the command's future completes.
 */
public class RedissonConnectionInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // Checks the shared RedisCollector rather than RedissonCollector, since command metrics go
        // there.
        if (!RedisCollector.getInstance().isEnable()) {
            return null;
        }
        try {
            // Resolved once per send and shared by every command of a batch. It is null when the
            // client has no address.
            String hostAndPort = getHostAndPort((RedisConnection) object);
            if (args[0] instanceof CommandData) {
                watch((CommandData) args[0], hostAndPort, className, methodName);
            } else if (args[0] instanceof CommandsData) {
                for (CommandData commandData : ((CommandsData) args[0]).getCommands()) {
                    watch(commandData, hostAndPort, className, methodName);
                }
            }
        } catch (Throwable e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonConnectionInterceptor onStart failed", e);
        }
        return null;
    }

    private void watch(CommandData commandData, String hostAndPort, String className, String methodName) {
        // Without a command or a promise there is nothing to name or wait on, so the command is
        // skipped.
        if (commandData.getCommand() == null || commandData.getPromise() == null) {
            return;
        }
        // Lower-cased before it is checked against the skip list and recorded; for example, GET
        // becomes get.
        String command = commandData.getCommand().getName().toLowerCase();
        if (RedisTransformHelper.NOT_INTERCEPTOR_METHOD_NAMES.contains(command)) {
            return;
        }
        // Start time on the monotonic nanosecond clock, passed to the listener along with the
        // span.
        long startTime = System.nanoTime();
        SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                RedisCollector.getInstance().getCollectorName(), command, "CLIENT");
        if (spanEvent != null) {
            // The span ends on the completing thread, so it leaves this one now.
            TraceCollector.onFinally(false);
        }
        // The listener is attached even when no span was started, and then receives a null
        // spanEvent.
        CompletableFuture promise = commandData.getPromise();
        // Passed as null when the future is not a RedissonPromise.
        RedissonPromise redissonPromise = promise instanceof RedissonPromise ? (RedissonPromise) promise : null;
        promise.whenComplete(new RedissonEndOperationListener(hostAndPort, command, spanEvent, startTime,
                redissonPromise));
    }

    private static String getHostAndPort(RedisConnection connection) {
        InetSocketAddress addr = connection.getRedisClient().getAddr();
        // Returns null instead of building a host:port string when the client has no address.
        if (addr == null) {
            return null;
        }
        return addr.getHostString() + ":" + addr.getPort();
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    }
}
