package com.rendarel.apm.plugin.rocketmq;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;

import java.util.Arrays;
import java.util.List;

/**
 * Message calls per key (e.g. client id, group, topic, queue). A call started with start() is
 * kept on the calling thread until onFinally()/finish(); one started with begin() is handed on
 * (e.g. to an asynchronous callback) and ended with Call.end().
 */
public class RocketMqMessageAggregator extends MultiPrimaryKeyAggregator<RocketMqMessageStats> {

    private final String name;

    private final List<String> keyColumns;

    private final ThreadLocal<Call> current = new ThreadLocal<Call>();

    public RocketMqMessageAggregator(String name, String... keyColumns) {
        this.name = name;
        this.keyColumns = Arrays.asList(keyColumns);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected int primaryKeyLength() {
        return keyColumns.size();
    }

    @Override
    protected List<String> primaryKey() {
        return keyColumns;
    }

    @Override
    protected Class<RocketMqMessageStats> getValueType() {
        return RocketMqMessageStats.class;
    }

    /**
     * A call of this key that another thread may end; null when the model is off.
     */
    public Call begin(String... key) {
        if (!isEnable()) {
            return null;
        }
        RocketMqMessageStats stats = getValue(key);
        return new Call(stats, stats.onStart());
    }

    /**
     * Starts a call of this key on this thread.
     */
    public void start(String... key) {
        current.set(begin(key));
    }

    public void incrementPublishedMsgCount(int count) {
        Call call = current.get();
        if (call != null) {
            call.msgCount += count;
        }
    }

    public void incrementPublishedBytesCount(int bytes) {
        Call call = current.get();
        if (call != null) {
            call.msgBytes += bytes;
        }
    }

    /**
     * The call on this thread failed; traceId (may be null) is kept as the model's error trace.
     */
    public void onError(String traceId) {
        Call call = current.get();
        if (call != null) {
            call.failed = true;
            call.errorTraceId = traceId;
        }
    }

    /**
     * Ends the call on this thread.
     */
    public void onFinally() {
        finish(0, 0, 0, false);
    }

    /**
     * Ends the call on this thread with what it carried; failed marks it failed.
     */
    public void finish(int msgCount, int msgBytes, int reconsumeTimes, boolean failed) {
        Call call = current.get();
        current.remove();
        if (call != null) {
            call.end(msgCount, msgBytes, reconsumeTimes, failed);
        }
    }

    /**
     * One started call.
     */
    public static final class Call {

        private final RocketMqMessageStats stats;

        private final long startTime;

        private int msgCount;

        private int msgBytes;

        private boolean failed;

        private String errorTraceId;

        Call(RocketMqMessageStats stats, long startTime) {
            this.stats = stats;
            this.startTime = startTime;
        }

        /**
         * A failed call counts as an error; the messages of a successful one are added.
         */
        public void end(int msgCount, int msgBytes, int reconsumeTimes, boolean failed) {
            long elapsed = System.nanoTime() - startTime;
            if (failed || this.failed) {
                stats.setErrorTraceId(errorTraceId);
                stats.onError();
                stats.onFinallyNoRunningCount(elapsed);
            } else {
                stats.addMessages(this.msgCount + msgCount, this.msgBytes + msgBytes, reconsumeTimes);
                stats.onFinally(elapsed);
            }
        }
    }
}
