package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.RocketMqMessageAggregator;

/**
 * Requests sent to each broker address, per producer client and group.
 */
public class RocketMqBrokerPublishAggregator extends RocketMqMessageAggregator {

    public RocketMqBrokerPublishAggregator() {
        super("broker", "clientId", "group", "broker");
    }

    public void onStart(String clientId, String group, String broker) {
        start(clientId, group, broker);
    }
}
