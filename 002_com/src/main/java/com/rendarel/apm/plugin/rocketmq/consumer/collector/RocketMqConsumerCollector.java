/*
 * Gathers consumer metrics in four model aggregators, which are added to a single collector
 * instance and registered once when the class loads. Synchronous pulls and push-consume batches
 * keep their open call on the calling thread. So onPullStart or onPushConsumeStart must be
 * followed on that same thread by onPullFinally or onPushConsumeFinally, with the matching error
 * method in between to mark failure. Asynchronous pulls instead return their call inside a records
 * map, so whichever thread runs the pull's callback can end it through onPullFinallyAsync.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.plugin.ons.consumer.collector.RocketMqConsumeServicePoolAggregator;
import com.rendarel.apm.plugin.rocketmq.RocketMqMessageAggregator;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Consumer metrics: pulls (sync and async) and consumed batches of push consumers per client id,
 * group, topic and queue, the consume thread pools, and client exceptions.
 */
public class RocketMqConsumerCollector extends Collector {

    public static final RocketMqConsumerCollector INSTANCE = new RocketMqConsumerCollector();

    private static final String RECORD_PULL = "pull";

    /**
     * Key values passed to start or begin must follow this column order; the queue value is the
     * "topic_broker_queueId" string built by RocketMqUtils.
     */
    private static final RocketMqMessageAggregator PULL_AGGREGATOR =
            new RocketMqMessageAggregator("pull", "clientId", "group", "topic", "queue");

    /**
     * Keyed first by the listener url, then by the same four columns as pulls.
     */
    private static final RocketMqMessageAggregator CONSUME_AGGREGATOR =
            new RocketMqMessageAggregator("consume", "listener", "clientId", "group", "topic", "queue");

    private static final RocketMqConsumeServicePoolAggregator SERVICE_POOL_AGGREGATOR =
            new RocketMqConsumeServicePoolAggregator();

    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    static {
        // All four aggregators are added before register() is called.
        INSTANCE.addModelAggregator(PULL_AGGREGATOR);
        INSTANCE.addModelAggregator(CONSUME_AGGREGATOR);
        INSTANCE.addModelAggregator(SERVICE_POOL_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    /**
     * Starts an asynchronous pull; the returned records go with the pull's callback to
     * onPullFinallyAsync.
     */
    public static Map<String, Object> onPullStartAsync(String clientId, String group, MessageQueue mq) {
        Map<String, Object> records = new HashMap<String, Object>();
        // begin returns null when the pull model is off; the map then holds null under "pull", and
        // onPullFinallyAsync skips it.
        records.put(RECORD_PULL, PULL_AGGREGATOR.begin(clientId, group, mq.getTopic(), RocketMqUtils.constructQueueFromMq(mq)));
        return records;
    }

    /**
     * Ends the asynchronous pull whose records the context holds under "records".
     */
    @SuppressWarnings("unchecked")
    public static void onPullFinallyAsync(Map<String, Object> context, int msgCount, int msgBytes, boolean failed) {
        // Each step tolerates a missing context, records map or call, so an asynchronous pull
        // begun while the model was off ends with nothing recorded.
        Map<String, Object> records = context == null ? null : (Map<String, Object>) context.get("records");
        RocketMqMessageAggregator.Call call = records == null ? null : (RocketMqMessageAggregator.Call) records.get(RECORD_PULL);
        if (call != null) {
            // Pulls carry no redelivery count, so 0 is passed; a failed call adds no messages and
            // counts an error instead.
            call.end(msgCount, msgBytes, 0, failed);
        }
    }

    public static void onPullStart(String clientId, String group, MessageQueue mq) {
        PULL_AGGREGATOR.start(clientId, group, mq.getTopic(), RocketMqUtils.constructQueueFromMq(mq));
    }

    public static void onPullError(String traceId) {
        PULL_AGGREGATOR.onError(traceId);
    }

    public static void onPullFinally(int msgCount, int msgBytes, boolean failed) {
        // The call fails if either onPullError marked it or failed is true; otherwise msgCount and
        // msgBytes are added to what the call already carried.
        PULL_AGGREGATOR.finish(msgCount, msgBytes, 0, failed);
    }

    /**
     * A batch handed to the listener url ("listenerClass#consumeMessage").
     */
    public static void onPushConsumeStart(String url, String clientId, String group, MessageQueue mq) {
        CONSUME_AGGREGATOR.start(url, clientId, group, mq.getTopic(), RocketMqUtils.constructQueueFromMq(mq));
    }

    public static void onPushConsumeError(String traceId) {
        CONSUME_AGGREGATOR.onError(traceId);
    }

    public static void onPushConsumeFinally(int msgCount, int msgBytes, int reconsumeTimes, boolean failed) {
        CONSUME_AGGREGATOR.finish(msgCount, msgBytes, reconsumeTimes, failed);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // this collector takes no parameters
    }

    @Override
    public String getCollectorName() {
        return "RocketMqConsumer";
    }
}
