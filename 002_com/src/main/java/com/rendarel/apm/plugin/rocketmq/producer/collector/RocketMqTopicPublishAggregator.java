/*
 * Keys sends by client id, group and topic; onStart passes its three values to start in that
 * order.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.RocketMqMessageAggregator;

/**
 * Sends per producer client, group and topic.
 */
public class RocketMqTopicPublishAggregator extends RocketMqMessageAggregator {

    public RocketMqTopicPublishAggregator() {
        super("topic", "clientId", "group", "topic");
    }

    public void onStart(String clientId, String group, String topic) {
        start(clientId, group, topic);
    }
}
