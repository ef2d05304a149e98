/*
 * Keeps one RedisDetailStats per (connection id, command) pair and feeds it from two paths. On the
 * sync path, onStart looks up the stats and stores them with a start time in thread locals.
 * onThrowable then marks an error on them, and onFinally clears both locals before recording the
 * elapsed time and, for hit methods, a hit or a miss. These three calls must come in that order on
 * one thread. The async path, onFinallyAsync and onThrowableAsync, takes everything as arguments
 * and uses no thread state. harvest hands on each key's counts and resets them.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.plugin.sql.ResourceIdRegistry;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Command stats keyed by (host, command). The host is the connection id: "host:port" when
 * redisDistinguishPort is set, else the host alone.
 */
public class RedisDetailAggregator extends MultiPrimaryKeyAggregator<RedisDetailAggregator.RedisDetailStats> {

    private static final String DISTINGUISH_PORT = "redisDistinguishPort";

    /**
     * Connection ids the clients have seen, each with a number of its own.
     */
    public static final ResourceIdRegistry REDIS_CONNECTION_ID_MAP = new ResourceIdRegistry();

    /**
     * This flag is static, so every instance shares it; parseParameters sets it, and
     * toConnectionId reads it on each call.
     */
    private static volatile boolean redisDistinguishPort = false;

    /**
     * Only one command per thread can be open: a second onStart before onFinally replaces the
     * first, and the first is then never counted.
     */
    private final ThreadLocal<RedisDetailStats> statsLocal = new ThreadLocal<RedisDetailStats>();

    private final ThreadLocal<Long> startLocal = new ThreadLocal<Long>();

    public static boolean isRedisDistinguishPort() {
        return redisDistinguishPort;
    }

    /**
     * "10.0.0.1:6379" stays whole when ports are told apart, else gives "10.0.0.1".
     */
    static String toConnectionId(String hostAndPort) {
        // A null address becomes the key "null" rather than failing.
        String id = String.valueOf(hostAndPort);
        if (redisDistinguishPort) {
            return id;
        }
        int i = id.lastIndexOf(':');
        // The split is at the last colon, so "redis:6379" gives "redis". With no colon, i is -1
        // and the id stays whole. A leading colon (i == 0) also keeps the id whole.
        return i > 0 ? id.substring(0, i) : id;
    }

    public void onStart(String command, String hostAndPort) {
        statsLocal.set(getValue(toConnectionId(hostAndPort), String.valueOf(command)));
        // The start time is taken after the lookup, so the time spent looking up the key is not
        // counted as command time.
        startLocal.set(System.nanoTime());
    }

    /**
     * Marks the command started on this thread; without one nothing is counted.
     */
    public void onThrowable(String traceId) {
        RedisDetailStats stats = statsLocal.get();
        if (stats != null) {
            stats.onError(traceId);
        }
    }

    public void onFinally(boolean hit, String traceId, boolean isHitMethod) {
        RedisDetailStats stats = statsLocal.get();
        Long start = startLocal.get();
        // Both locals are removed before the null check, so a finished command never leaves state
        // for the thread's next command. An onFinally without an onStart counts nothing.
        statsLocal.remove();
        startLocal.remove();
        if (stats == null || start == null) {
            return;
        }
        stats.onFinally(System.nanoTime() - start, traceId);
        // Hits and misses are counted only for calls flagged as hit methods; for other commands
        // the hit argument is ignored.
        if (isHitMethod) {
            stats.onHit(hit);
        }
    }

    /**
     * The caller measures the elapsed time, so this works from any thread.
     */
    public void onFinallyAsync(String command, String hostAndPort, long elapsedNanos, boolean hit, String traceId,
            boolean isHitMethod) {
        RedisDetailStats stats = getValue(toConnectionId(hostAndPort), String.valueOf(command));
        stats.onFinally(elapsedNanos, traceId);
        if (isHitMethod) {
            stats.onHit(hit);
        }
    }

    /**
     * An async command that failed ends here alone, so it counts as one call and one error.
     */
    public void onThrowableAsync(String command, String hostAndPort, String traceId) {
        RedisDetailStats stats = getValue(toConnectionId(hostAndPort), String.valueOf(command));
        // Only the call count and the error count rise, so a failed async command adds nothing to
        // totalTime or maxTime.
        stats.invokeCount.incrementAndGet();
        stats.onError(traceId);
    }

    @Override
    public void clearThreadLocal() {
        // Drops any command left open on this thread, so a later onFinally cannot count it.
        super.clearThreadLocal();
        statsLocal.remove();
        startLocal.remove();
    }

    @Override
    protected Class<RedisDetailStats> getValueType() {
        return RedisDetailStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // This must match the two names in primaryKey, whose order (host, then command) is also
        // the argument order passed to getValue.
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("host", "command");
    }

    @Override
    public String getName() {
        return "redisDetail";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        Boolean distinguishPort = ParameterParseUtil.getBoolean(parameters, DISTINGUISH_PORT);
        // A missing or non-true value means false. Keys made before a change keep their old form;
        // only new calls use the new form.
        redisDistinguishPort = distinguishPort != null && distinguishPort;
    }

    /**
     * Counters of one (host, command) key; harvest hands on what was counted since the last
     * harvest, times in milliseconds.
     */
    public static class RedisDetailStats implements StatsBase {
        private final AtomicLong invokeCount = new AtomicLong();
        private final AtomicLong totalTime = new AtomicLong();
        private final AtomicLong maxTime = new AtomicLong();
        private final AtomicLong errorCount = new AtomicLong();
        private final AtomicLong hitCount = new AtomicLong();
        private final AtomicLong missCount = new AtomicLong();
        /**
         * Trace of the call that last raised maxTime.
         */
        private volatile String slowTraceId;
        /**
         * Trace of the latest error.
         */
        private volatile String errorTraceId;

        public void onFinally(long elapsedNanos, String traceId) {
            invokeCount.incrementAndGet();
            totalTime.addAndGet(elapsedNanos);
            long max = maxTime.get();
            // Compare-and-set loop: if another thread raised the max first, the loop reloads it
            // and stops once elapsedNanos is no longer greater. For example, with a max of 5 ms, 9
            // ms wins over 7 ms whichever thread finishes first.
            while (elapsedNanos > max) {
                if (maxTime.compareAndSet(max, elapsedNanos)) {
                    slowTraceId = traceId;
                    break;
                }
                max = maxTime.get();
            }
        }

        public void onError(String traceId) {
            errorCount.incrementAndGet();
            errorTraceId = traceId;
        }

        public void onHit(boolean hit) {
            if (hit) {
                hitCount.incrementAndGet();
            } else {
                missCount.incrementAndGet();
            }
        }

        @Override
        public MonitorDataRow getStatus() {
            // Reads the counters without resetting them, unlike harvest.
            return toRow(invokeCount.get(), totalTime.get(), maxTime.get(), errorCount.get(), hitCount.get(),
                    missCount.get());
        }

        /**
         * Null when nothing was counted since the last harvest.
         */
        @Override
        public MonitorDataRow harvest() {
            long invoke = invokeCount.getAndSet(0);
            long error = errorCount.getAndSet(0);
            long total = totalTime.getAndSet(0);
            long max = maxTime.getAndSet(0);
            long hit = hitCount.getAndSet(0);
            long miss = missCount.getAndSet(0);
            // A key with no calls and no errors since the last harvest produces no row.
            if (invoke == 0 && error == 0) {
                return null;
            }
            return toRow(invoke, total, max, error, hit, miss);
        }

        private MonitorDataRow toRow(long invoke, long total, long max, long error, long hit, long miss) {
            MonitorDataRow row = new MonitorDataRow();
            row.put("invokeCount", invoke);
            // Nanoseconds are converted to milliseconds by integer division: 2,500,000 ns gives 2,
            // and anything under 1 ms gives 0.
            row.put("totalTime", total / 1000000L);
            row.put("maxTime", max / 1000000L);
            row.put("errorCount", error);
            row.put("hitCount", hit);
            row.put("missCount", miss);
            // harvest does not reset slowTraceId, so it can name a call from an earlier harvest
            // period.
            row.put("slowTraceId", slowTraceId);
            // errorTraceId is not reset either, so it is reported only when this period itself had
            // errors.
            row.put("errorTraceId", error > 0 ? errorTraceId : null);
            return row;
        }
    }
}
