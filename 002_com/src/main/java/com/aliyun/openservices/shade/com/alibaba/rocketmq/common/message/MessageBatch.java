/*
 * Message subtype that declares no members. RocketMqUtils reads its wrapped message list through
 * AttributeAccess.
 */
package com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message;

public class MessageBatch extends Message{
}
