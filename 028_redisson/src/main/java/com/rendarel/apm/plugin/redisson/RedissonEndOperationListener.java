/*
 * Finishes tracing for one asynchronous Redis command once its result arrives. The constructor
 * captures the endpoint, command text, span, start time and promise, and either accept method then
 * completes the span. The two-argument form tags and times the span, hands error or hit reporting
 * to acceptSpanEvent, and sends the span at the end.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.Tags;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;

import io.opentelemetry.api.trace.Span;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.redisson.misc.RedissonPromise;

/**
 * Implementing both BiConsumer and the raw single-argument Consumer lets the same object serve as
 * either style of completion callback.
 */
public class RedissonEndOperationListener implements BiConsumer<Object, Throwable>, Consumer {
    private String hostAndPort;
    private String command;
    private SpanEvent spanEvent;
    private long startTime;
    private RedissonPromise redissonPromise;

    /**
     * startTime must be a System.nanoTime reading, because elapsed time is measured against
     * nanoTime. spanEvent and redissonPromise may be null.
     */
    public RedissonEndOperationListener(String hostAndPort, String command, SpanEvent spanEvent, long startTime, RedissonPromise redissonPromise) {
        this.hostAndPort = hostAndPort;
        this.command = command;
        this.spanEvent = spanEvent;
        this.startTime = startTime;
        this.redissonPromise = redissonPromise;
    }

    /**
     * Completion callback of the async command: records timing, tags and result, then sends the span.
     * @param o    result of the command
     * @param throwable
     */
    @Override
    public void accept(Object o, Throwable throwable) {
        try {
            String option = this.command;
            if (spanEvent != null) {
                spanEvent.setAsync(true);
                spanEvent.addTag(RedisTags.option.name(), option);
                long timeUsedNano = System.nanoTime() - startTime;
                // The tag holds whole milliseconds by integer division, so 2,750,000 ns gives "2",
                // while setTimeUsed keeps the raw nanoseconds.
                spanEvent.addTag(Tags.asyncTimeUsed.name(), String.valueOf(timeUsedNano / 1000000));
                spanEvent.setTimeUsed(timeUsedNano);
                spanEvent.addTag(RedisTags.host.name(), hostAndPort);
                Span otelSpan = spanEvent.getOtelSpan();
                if (otelSpan != null) {
                    TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBSystem.toString(), ConstantsTrace.AttributeDBSystemRedis.toString());
                    TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBStatement.toString(), option);
                    TraceCollector.addOtelAttribute(otelSpan, ConstantsTrace.AttributeDBConnectionString.toString(), hostAndPort);
                }
            }
            acceptSpanEvent(throwable, option);
        } catch (Throwable throwable1) {
            // A failure while tagging or reporting is recorded on the span instead of reaching the
            // caller of the callback.
            TraceCollector.onError(spanEvent, throwable1);
        }
        // This runs after the try block, so each call sends the span once whether or not tagging
        // failed.
        if (spanEvent != null) {
            TraceCollector.sendSpanEvent(spanEvent);
        }
    }

    /**
     * Single-argument completion callback; treated as a completion without error.
     * @param o    result of the command
     */
    @Override
    public void accept(Object o) {
        accept(o, null);
    }

    /**
     * trace收集span
     *
     * @param throwable
     * @param option
     */
    private void acceptSpanEvent(Throwable throwable, String option) {
        String traceId = null;
        if (spanEvent != null) {
            traceId = spanEvent.getTraceId();
        }

        // The error path reports through both RedisCollector and the span, and it adds no hit tag.
        if (throwable != null) {
            RedisCollector.onThrowableAsync(this.command, this.hostAndPort, throwable, traceId);
            TraceCollector.onError(spanEvent, throwable);
        } else {
            // Hit defaults to true when no promise was supplied; otherwise it mirrors whether the
            // promise completed successfully.
            Boolean hit = true;
            if (this.redissonPromise != null) {
                hit = this.redissonPromise.isSuccess();
            }
            if (spanEvent != null) {
                spanEvent.addTag(RedisTags.hit.name(), String.valueOf(hit));
            }
            RedisCollector.onFinallyAsync(option, this.hostAndPort, this.startTime, hit, false, 0, traceId, true);
        }
    }
}
