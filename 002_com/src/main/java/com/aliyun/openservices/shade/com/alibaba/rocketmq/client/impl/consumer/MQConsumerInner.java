/*
 * Declares no members. RocketMqClientHolder reads consumer-table values as this type.
 */
package com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer;

public interface MQConsumerInner {
}
