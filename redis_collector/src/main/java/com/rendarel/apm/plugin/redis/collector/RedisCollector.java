package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Map;

/**
 * Redis command metrics shared by the Redis client plugins: count, time, errors, hits and misses
 * per command and host. The sync path keeps its start state on the calling thread between onStart
 * and onFinally; the async path passes the start time in.
 */
public class RedisCollector extends Collector {

    private static final String PARSE_BODY = "redisParseBody";

    private static final String PARSE_LENGTH = "parseRedisLength";

    private static final int DEFAULT_PARSE_LENGTH = 100;

    private static final RedisCollector INSTANCE = new RedisCollector();

    private static final RedisDetailAggregator DETAIL_AGGREGATOR = new RedisDetailAggregator();

    private volatile boolean redisParseBody = false;

    private volatile int parseRedisLength = DEFAULT_PARSE_LENGTH;

    static {
        INSTANCE.addModelAggregator(DETAIL_AGGREGATOR);
        INSTANCE.register();
    }

    public static RedisCollector getInstance() {
        return INSTANCE;
    }

    public boolean isRedisParseBody() {
        return redisParseBody;
    }

    public int getParseRedisLength() {
        return parseRedisLength;
    }

    public static void onStart(String command, String hostAndPort) {
        DETAIL_AGGREGATOR.onStart(command, hostAndPort);
    }

    public static void onThrowable(Throwable throwable, String traceId) {
        DETAIL_AGGREGATOR.onThrowable(traceId);
    }

    /**
     * Ends the command started on this thread. The first and third arguments are passed as
     * false and 0 by every caller and take no part in the stats.
     */
    public static void onFinally(boolean flag, boolean hit, int count, String traceId, boolean isHitMethod) {
        DETAIL_AGGREGATOR.onFinally(hit, traceId, isHitMethod);
    }

    public static void onFinally(boolean flag, int count, String traceId) {
        DETAIL_AGGREGATOR.onFinally(false, traceId, false);
    }

    public static void onThrowableAsync(String command, String hostAndPort, Throwable throwable, String traceId) {
        DETAIL_AGGREGATOR.onThrowableAsync(command, hostAndPort, traceId);
    }

    /**
     * Ends a command started at startNanos (System.nanoTime) on any thread. flag and count are
     * passed as false and 0 by every caller and take no part in the stats.
     */
    public static void onFinallyAsync(String command, String hostAndPort, long startNanos, boolean hit, boolean flag,
            int count, String traceId, boolean isHitMethod) {
        DETAIL_AGGREGATOR.onFinallyAsync(command, hostAndPort, System.nanoTime() - startNanos, hit, traceId,
                isHitMethod);
    }

    @Override
    public void parseParameter(Map<String, String> params) {
        Boolean parseBody = ParameterParseUtil.getBoolean(params, PARSE_BODY);
        redisParseBody = parseBody != null && parseBody;
        Integer length = ParameterParseUtil.getInteger(params, PARSE_LENGTH);
        parseRedisLength = (length == null || length <= 0) ? DEFAULT_PARSE_LENGTH : length;
    }

    @Override
    public String getCollectorName() {
        return "Redis";
    }
}
