/*
 * Runs after the command builder returns a command and tags it through its attribute map with the
 * lower-cased command name and, when a trace span can be started, that span.
 * WriteSingleCommandInterceptor later reads both keys from the same object on another thread.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import io.lettuce.core.protocol.CommandType;

/**
 * On the caller's thread, marks each Command the builder returns with its name and, inside a
 * traced request, a client span detached from the thread. WriteSingleCommandInterceptor times
 * and ends it.
 */
public class CreateCommandInterceptor implements Interceptor {

    /**
     * Key shared with WriteSingleCommandInterceptor; a command without it is never timed there.
     */
    static final String COMMAND_KEY = "command";

    /**
     * Key of the span stored on the command; it is absent when no span was started.
     */
    static final String SPAN_KEY = "span";

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // Leaves the command untouched when Redis collection is off, when the result cannot carry
        // attributes, or when the first argument is not a CommandType.
        if (!RedisCollector.getInstance().isEnable() || !(result instanceof TransformAccess)
                || !(args[0] instanceof CommandType)) {
            return;
        }
        try {
            // For example CommandType.GET becomes get, the name used as the metric and span key.
            String command = ((CommandType) args[0]).name().toLowerCase();
            // Commands in this set get no name, so they are neither timed nor reported; the test
            // expects no ping row.
            if (RedisTransformHelper.NOT_INTERCEPTOR_METHOD_NAMES.contains(command)) {
                return;
            }
            TransformAccessUtils.saveToLopsAttributeMap(result, COMMAND_KEY, command);
            SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                    RedisCollector.getInstance().getCollectorName(), command, "CLIENT");
            if (spanEvent != null) {
                // Called right after onStart so the span does not stay open on the caller's
                // thread; the span stored below is finished by the completion callback.
                TraceCollector.onFinally(false);
                TransformAccessUtils.saveToLopsAttributeMap(result, SPAN_KEY, spanEvent);
            }
        } catch (Throwable e) {
            // Any failure is logged and the command is returned unmarked.
            LogFactory.getLogger().log(Level.SEVERE, "CreateCommandInterceptor onFinally failed", e);
        }
    }
}
