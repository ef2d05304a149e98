package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.plugin.rocketmq.RocketMqMessageAggregator;

/**
 * Transactional sends per producer client and group; one fails when the send or its local transaction does.
 */
public class RocketMqTransactionAggregator extends RocketMqMessageAggregator {

    public RocketMqTransactionAggregator() {
        super("transaction", "clientId", "group");
    }

    public void onStart(String clientId, String group) {
        start(clientId, group);
    }
}
