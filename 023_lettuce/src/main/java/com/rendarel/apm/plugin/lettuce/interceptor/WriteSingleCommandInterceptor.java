/*
 * Times each named command from its first write to its completion. onStart unwraps the command,
 * stamps a start time once, and registers a completion callback that reports the metric and
 * finishes the stored span. The command's attribute map is the only state shared with
 * CreateCommandInterceptor; COMMAND_KEY must be set there first, or nothing happens here. The
 * callback works only from values captured at write time.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * On the netty thread, when CommandHandler writes a command marked by CreateCommandInterceptor:
 * starts its clock and, when the command completes, reports it to RedisCollector and ends its
 * span. A command written again (after a reconnect) keeps its first start.
 */
public class WriteSingleCommandInterceptor implements Interceptor {

    /**
     * Key of the write time in nanoseconds; its presence marks a command as already timed.
     */
    private static final String START_KEY = "start";

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // The hooked write receives the channel context as its first argument and the command
            // as its second.
            RedisCommand command = (RedisCommand) args[1];
            // Attributes were saved on the innermost command, so wrappers are removed before
            // lookup.
            RedisCommand inner = CommandWrapper.unwrap(command);
            final String name = (String) TransformAccessUtils.getFromLopsAttributeMap(inner,
                    CreateCommandInterceptor.COMMAND_KEY);
            // Skips commands that were never named, such as ignored types or those created while
            // collection was off, and commands already started, so a second write adds no second
            // callback.
            if (name == null || TransformAccessUtils.getFromLopsAttributeMap(inner, START_KEY) != null) {
                return null;
            }
            // The completion hook may sit on the outer command or on a wrapped one. Returning
            // before the start is stored leaves a command without one untimed, so a later write
            // can still try.
            CompleteableCommand completeable = command instanceof CompleteableCommand
                    ? (CompleteableCommand) command : CommandWrapper.unwrap(command, CompleteableCommand.class);
            if (completeable == null) {
                return null;
            }
            // nanoTime measures elapsed time only and is not a wall clock.
            final long start = System.nanoTime();
            TransformAccessUtils.saveToLopsAttributeMap(inner, START_KEY, start);
            final SpanEvent spanEvent = (SpanEvent) TransformAccessUtils.getFromLopsAttributeMap(inner,
                    CreateCommandInterceptor.SPAN_KEY);
            // The peer address is read now, from the channel that carries the command.
            final String hostAndPort = getHostAndPort((ChannelHandlerContext) args[0]);
            // The lambda captures the write-time values, so the callback, which may run later on
            // another thread, needs no thread-local context.
            completeable.onComplete((result, throwable) -> onComplete(name, hostAndPort, start, spanEvent, result,
                    (Throwable) throwable));
        } catch (Throwable e) {
            LogFactory.getLogger().log(Level.SEVERE, "WriteSingleCommandInterceptor onStart failed", e);
        }
        return null;
    }

    /**
     * Reports one completion: the metric first, then the span, only when a span was stored.
     */
    private static void onComplete(String command, String hostAndPort, long start, SpanEvent spanEvent,
            Object result, Throwable throwable) {
        try {
            // Without a span, the metric is recorded with a null trace id.
            String traceId = spanEvent == null ? null : spanEvent.getTraceId();
            boolean hitMethod = RedisTransformHelper.isHitMethod(command);
            // A non-null result counts as a hit; in the test, a get of a missing key returns null
            // and counts as a miss.
            boolean hit = result != null;
            if (throwable != null) {
                // Errors take only this path, so a failed command adds no hit or miss; the test's
                // incr shows this.
                RedisCollector.onThrowableAsync(command, hostAndPort, throwable, traceId);
            } else {
                RedisCollector.onFinallyAsync(command, hostAndPort, start, hit, false, 0, traceId, hitMethod);
            }
            if (spanEvent == null) {
                return;
            }
            // Elapsed time from first write to completion; 2500000 ns gives an asyncTimeUsed tag
            // of 2, since the integer division truncates to whole milliseconds.
            long timeUsedNano = System.nanoTime() - start;
            spanEvent.setAsync(true);
            spanEvent.addTag(RedisTags.option.name(), command);
            spanEvent.addTag(RedisTags.host.name(), hostAndPort);
            spanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(timeUsedNano / 1000000));
            // The span keeps the full nanosecond value, while the tag holds whole milliseconds.
            spanEvent.setTimeUsed(timeUsedNano);
            if (throwable != null) {
                TraceCollector.onError(spanEvent, throwable);
            } else if (hitMethod && hit) {
                spanEvent.addTag(RedisTags.hit.name(), "true");
            }
            // OpenTelemetry attributes are set only when the span carries an OpenTelemetry span;
            // the test checks that db.statement equals the command.
            if (spanEvent.getOtelSpan() != null) {
                TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(), ConstantsTrace.AttributeDBSystem.toString(),
                        ConstantsTrace.AttributeDBSystemRedis.toString());
                TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(), ConstantsTrace.AttributeDBStatement.toString(),
                        command);
                TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(),
                        ConstantsTrace.AttributeDBConnectionString.toString(), hostAndPort);
            }
            // Sent last, after every tag and the error are set.
            TraceCollector.sendSpanEvent(spanEvent);
        } catch (Throwable e) {
            // Logged and swallowed, so a failure here stays inside this callback.
            LogFactory.getLogger().log(Level.SEVERE, "WriteSingleCommandInterceptor onComplete failed", e);
        }
    }

    /**
     * Formats the peer as host:port; getHostString avoids a reverse lookup when the address was
     * given as an IP.
     */
    private static String getHostAndPort(ChannelHandlerContext ctx) {
        SocketAddress address = ctx.channel().remoteAddress();
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            return inet.getHostString() + ":" + inet.getPort();
        }
        // Non-inet addresses fall back to their string form, and a null address gives the text
        // null.
        return String.valueOf(address);
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    }
}
