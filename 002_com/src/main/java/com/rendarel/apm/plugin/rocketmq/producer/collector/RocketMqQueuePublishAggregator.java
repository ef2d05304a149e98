/*
 * Opens a send call on the current thread keyed by client id, group and queue; the inherited
 * onError and finish end it.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.RocketMqMessageAggregator;

/**
 * Sends per producer client, group and queue ("topic_broker_queueId").
 */
public class RocketMqQueuePublishAggregator extends RocketMqMessageAggregator {

    public RocketMqQueuePublishAggregator() {
        super("queue", "clientId", "group", "queue");
    }

    public void onStart(String clientId, String group, String queue) {
        start(clientId, group, queue);
    }
}
