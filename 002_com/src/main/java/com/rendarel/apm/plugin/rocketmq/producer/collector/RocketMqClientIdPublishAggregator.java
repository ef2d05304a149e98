package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.RocketMqMessageAggregator;

/**
 * Sends per producer client id and group: count, failures, time, messages and bytes.
 */
public class RocketMqClientIdPublishAggregator extends RocketMqMessageAggregator {

    public RocketMqClientIdPublishAggregator() {
        super("clientId", "clientId", "group");
    }

    public void onStart(String clientId, String group) {
        start(clientId, group);
    }
}
