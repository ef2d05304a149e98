/*
 * Traces each command sent through a Jedis 4 Connection. onStart, onError and onFinally each
 * recompute the command name with tracedCommand, so a command skipped at start is also skipped at
 * error and at finally. As a result, TraceCollector.onFinally closes only spans that
 * TraceCollector.onStart opened. onFinally adds body, argument and host tags to the current span,
 * reports a hit or a plain completion to RedisCollector, then ends the span. No state is kept on
 * the interceptor, and each onStart return is an empty array.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTags;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

import redis.clients.jedis.CommandArguments;
import redis.clients.jedis.CommandObject;
import redis.clients.jedis.Connection;
import redis.clients.jedis.args.Rawable;

public class Jedis4ConnectionInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // When Redis collection is disabled, no span is opened, and onError and onFinally check
        // the same switch before touching the span.
        if (!RedisCollector.getInstance().isEnable()) {
            return new Object[0];
        }

        try {
            String redisMethod = tracedCommand(args);
            if (redisMethod == null) {
                return new Object[0];
            }
            // The listener targets only the Connection class, so the cast holds there; any
            // exception in this block lands in the catch below and is logged instead of reaching
            // the application.
            Connection connection = (Connection) object;
            TraceCollector.onStart(className, methodName, RedisCollector.getInstance().getCollectorName(), redisMethod,
                    "CLIENT");
            // RedisCollector receives the address taken from between the last braces of the
            // connection's toString text.
            RedisCollector.onStart(redisMethod, JedisCollector.getHostAndPortFromConnection(connection.toString()));
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "Jedis4ConnectionInterceptor onStart failed", e);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
        if (!RedisCollector.getInstance().isEnable()) {
            return;
        }
        // Only a command onStart traced records the error.
        if (tracedCommand(args) == null) {
            return;
        }
        // The error goes onto the current span, and its trace id, when a span exists, links the
        // RedisCollector error record to that trace.
        SpanEvent currentSpanEvent = TraceCollector.onError(throwable);
        String traceId = null;
        if (currentSpanEvent != null) {
            traceId = currentSpanEvent.getTraceId();
        }
        RedisCollector.onThrowable(throwable, traceId);

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (!RedisCollector.getInstance().isEnable()) {
            return;
        }

        try {
            String redisMethod = tracedCommand(args);
            if (redisMethod == null) {
                return;
            }
            // The span is read before TraceCollector.onFinally so that the tags below land on this
            // command's span.
            SpanEvent currentSpanEvent = TraceCollector.getSpanEvent();
            renderRedisBody(object, args, result, redisMethod, currentSpanEvent);

            String traceId = null;
            if (currentSpanEvent != null) {
                traceId = currentSpanEvent.getTraceId();
            }
            // For commands that RedisTransformHelper counts as hit-type, a non-null result is a
            // hit and adds the tag hit=true; a null reply is reported as a miss and adds no tag.
            if (RedisTransformHelper.isHitMethod(redisMethod)) {
                boolean hit = (result != null);
                RedisCollector.onFinally(false, hit, 0, traceId, true);
                if (currentSpanEvent != null && hit) {
                    currentSpanEvent.addTag(RedisTags.hit.name(), "true");
                }
            } else {
                RedisCollector.onFinally(false, 0, traceId);
            }

            // The span ends last, so the tags and the RedisCollector report above belong to this
            // command.
            TraceCollector.onFinally();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "Jedis4ConnectionInterceptor onFinally failed", e);
        }
    }

    /**
     * The command's name, lowercased so the skip set and the hit check see one spelling, or null
     * when it is not traced: args[0] matches neither hooked overload, or the command is empty or on
     * the skip list.
     */
    private static String tracedCommand(Object[] args) {
        String redisMethod = null;
        // Both hooked overloads take one argument, so args[0] is present; a CommandObject wraps
        // its CommandArguments, reached through getArguments.
        if (args[0] instanceof CommandArguments) {
            redisMethod = ((CommandArguments) args[0]).getCommand().toString().toLowerCase();
        } else if (args[0] instanceof CommandObject) {
            redisMethod = ((CommandObject) args[0]).getArguments().getCommand().toString().toLowerCase();
        }
        if (redisMethod == null || redisMethod.length() == 0
                || RedisTransformHelper.NOT_INTERCEPTOR_METHOD_NAMES.contains(redisMethod)) {
            return null;
        }
        return redisMethod;
    }

    private void renderRedisBody(Object object, Object[] args, Object result, String methodName,
            SpanEvent currentSpanEvent) {
        // Tags are written only when a span exists and the connection is a TransformAccess;
        // otherwise nothing here runs, not even the host attributes.
        if (currentSpanEvent != null && object instanceof TransformAccess) {

            // Body parsing is optional; the host and OpenTelemetry attributes below are added
            // either way.
            if (RedisCollector.getInstance().isRedisParseBody()) {
                // Non-byte results go through String.valueOf, so a null result tags "null". A byte
                // array longer than getParseRedisLength is cut first (1000 bytes with a limit of
                // 256 keep bytes 0 to 255) and then decoded as UTF-8.
                String parsedResult = String.valueOf(result);
                if (result instanceof byte[]) {
                    byte[] bodyResult = (byte[]) result;
                    if (bodyResult.length > RedisCollector.getInstance().getParseRedisLength()) {
                        bodyResult = Arrays.copyOfRange(bodyResult, 0, RedisCollector.getInstance()
                                .getParseRedisLength());
                    }
                    parsedResult = new String(bodyResult, Charset.forName("UTF-8"));
                }
                currentSpanEvent.addTag("result", parsedResult);

                StringBuilder requestsb = new StringBuilder();
                // first stays false until an argument is written; it decides both whether a comma
                // is put in front and whether the args tag is added. For SET k v the tag is "k,v";
                // a command with no arguments adds no args tag.
                boolean first = false;
                // The same unwrapping as in tracedCommand, so both overloads yield one argument
                // sequence; it is not empty, because tracedCommand found a command in it.
                CommandArguments commandArguments = args[0] instanceof CommandObject
                        ? ((CommandObject) args[0]).getArguments() : (CommandArguments) args[0];
                Iterator<Rawable> rawArgs = commandArguments.iterator();
                // The first is the command itself, already the span's operation.
                rawArgs.next();
                while (rawArgs.hasNext()) {
                    Object arg = rawArgs.next().getRaw();
                    String parsedArg = String.valueOf(arg);
                    // Each byte-array argument is truncated and decoded like the result; other raw
                    // values use String.valueOf.
                    if (arg instanceof byte[]) {
                        byte[] bodyArg = (byte[]) arg;
                        if (bodyArg.length > RedisCollector.getInstance().getParseRedisLength()) {
                            bodyArg = Arrays.copyOfRange(bodyArg, 0, RedisCollector.getInstance()
                                    .getParseRedisLength());
                        }
                        parsedArg = new String(bodyArg, Charset.forName("UTF-8"));
                    }

                    if (first) {
                        requestsb.append(",").append(parsedArg);
                    } else {
                        requestsb.append(parsedArg);
                        first = true;
                    }
                }

                if (first) {
                    currentSpanEvent.addTag("args", requestsb.toString());
                }
            }
            // The host is parsed from the connection text as in onStart and sent both as a span
            // tag and as the DB connection-string attribute; the statement attribute holds only
            // the command name, not its arguments.
            String connectionInfoStr = JedisCollector.getHostAndPortFromConnection(object.toString());
            currentSpanEvent.addTag(RedisTags.host.name(), connectionInfoStr, RedisCollector.getInstance()
                    .getParseRedisLength());
            TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBConnectionString.toString(), connectionInfoStr);
            TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBSystem.toString(),
                    ConstantsTrace.AttributeDBSystemRedis.toString());
            TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBStatement.toString(), methodName);
        }
    }
}
