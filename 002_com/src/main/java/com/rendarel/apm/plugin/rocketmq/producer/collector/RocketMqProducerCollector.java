/*
 * Gathers producer-side RocketMQ metrics by passing instrumentation callbacks to a fixed set of
 * static aggregators. When the class loads, all six aggregators are attached to the shared
 * INSTANCE and it is registered once, so every static hook feeds the same state. The hooks come in
 * start, error and finally groups. The publish group updates the client id, topic and queue
 * aggregators together, while the inner-send group updates only the broker aggregator. Message and
 * byte counts are added only when the send did not fail, but every finally hook still runs.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;

import java.util.Map;

import org.apache.rocketmq.common.message.MessageQueue;

public class RocketMqProducerCollector extends Collector {

    public static final RocketMqProducerCollector INSTANCE = new RocketMqProducerCollector();

    public static final RocketMqClientIdPublishAggregator
        CLIENT_ID_AGGREGATOR =
        new RocketMqClientIdPublishAggregator();
    public static final RocketMqTopicPublishAggregator
        TOPIC_AGGREGATOR =
        new RocketMqTopicPublishAggregator();
    public static final RocketMqQueuePublishAggregator
        QUEUE_AGGREGATOR =
        new RocketMqQueuePublishAggregator();
    public static final RocketMqBrokerPublishAggregator
        BROKER_AGGREGATOR =
        new RocketMqBrokerPublishAggregator();
    public static final RocketMqTransactionAggregator
        TRANSACTION_AGGREGATOR =
        new RocketMqTransactionAggregator();
    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    static {
        // All six aggregators are attached to the shared instance before register() is called on
        // it.
        INSTANCE.addModelAggregator(CLIENT_ID_AGGREGATOR);
        INSTANCE.addModelAggregator(TOPIC_AGGREGATOR);
        INSTANCE.addModelAggregator(QUEUE_AGGREGATOR);
        INSTANCE.addModelAggregator(BROKER_AGGREGATOR);
        INSTANCE.addModelAggregator(TRANSACTION_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void onTransactionStart(String clientId, String group) {
        TRANSACTION_AGGREGATOR.onStart(clientId, group);
    }

    public static void onTransactionFinally() {
        TRANSACTION_AGGREGATOR.onFinally();
    }

    public static void onTransactionError(String errorTraceId) {
        TRANSACTION_AGGREGATOR.onError(errorTraceId);
    }

    /**
     * The topic key is the plain topic name, while the queue key is built from the whole
     * MessageQueue by RocketMqUtils. mq must not be null, because getTopic is called on it
     * directly.
     */
    public static void onPublishStart(String clientId, String group, MessageQueue mq) {
        CLIENT_ID_AGGREGATOR.onStart(clientId, group);
        TOPIC_AGGREGATOR.onStart(clientId, group, mq.getTopic());
        QUEUE_AGGREGATOR.onStart(clientId, group, RocketMqUtils.constructQueueFromMq(mq));
    }

    /**
     * This repeats onPublishStart for a shaded MessageQueue type, relying on a matching overload
     * in RocketMqUtils.
     */
    public static void onOnsPublishStart(String clientId, String group,
                                         com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue mq) {
        CLIENT_ID_AGGREGATOR.onStart(clientId, group);
        TOPIC_AGGREGATOR.onStart(clientId, group, mq.getTopic());
        QUEUE_AGGREGATOR.onStart(clientId, group, RocketMqUtils.constructQueueFromMq(mq));
    }

    /**
     * For example, a failed batch of 3 messages of 500 bytes adds nothing to any count, yet
     * onFinally still runs on all three aggregators.
     */
    public static void onPublishFinally(int msgCount, int msgBytes, boolean isSendFailed) {
        if (!isSendFailed) {
            CLIENT_ID_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            CLIENT_ID_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
            TOPIC_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            TOPIC_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
            QUEUE_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            QUEUE_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
        }
        CLIENT_ID_AGGREGATOR.onFinally();
        TOPIC_AGGREGATOR.onFinally();
        QUEUE_AGGREGATOR.onFinally();
    }

    public static void onPublishError(String errorTraceId) {
        CLIENT_ID_AGGREGATOR.onError(errorTraceId);
        TOPIC_AGGREGATOR.onError(errorTraceId);
        QUEUE_AGGREGATOR.onError(errorTraceId);
    }

    public static void onInnerSendStart(String clientId, String group, String broker) {
        BROKER_AGGREGATOR.onStart(clientId, group, broker);
    }

    /**
     * This works like onPublishFinally but touches only the broker aggregator, so inner-send
     * figures are kept apart from the publish figures.
     */
    public static void onInnerSendFinally(int msgCount, int msgBytes, boolean isSendFailed) {
        if (!isSendFailed) {
            BROKER_AGGREGATOR.incrementPublishedMsgCount(msgCount);
            BROKER_AGGREGATOR.incrementPublishedBytesCount(msgBytes);
        }
        BROKER_AGGREGATOR.onFinally();
    }

    public static void onInnerSendError(String errorTraceId) {
        BROKER_AGGREGATOR.onError(errorTraceId);
    }

    /**
     * Throwables go to their own aggregator, separate from the transaction and publish paths.
     */
    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }


    @Override
    public void parseParameter(Map<String, String> parameters) {
        // this collector takes no parameters
    }

    @Override
    public String getCollectorName() {
        // This returns a fixed name for the collector.
        return "RocketMqProducer";
    }
}
