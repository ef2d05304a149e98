package com.rendarel.apm.plugin.rocketmq;

import org.apache.rocketmq.common.message.MessageQueue;

/**
 * Helpers shared by the RocketMQ client plugins (Apache client and the shaded ONS client).
 */
public class RocketMqUtils {

    private RocketMqUtils() {
    }

    /**
     * "topic_broker_queueId", e.g. "T_b_3".
     */
    public static String constructQueueFromMq(MessageQueue mq) {
        return mq.getTopic() + '_' + mq.getBrokerName() + '_' + mq.getQueueId();
    }

    public static String constructQueueFromMq(
            com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue mq) {
        return com.rendarel.apm.plugin.ons.RocketMqUtils.constructQueueFromMq(mq);
    }
}
