/*
 * Keeps a process-wide synchronized set of at most twenty MQClientInstance objects, which callers
 * register and unregister. It walks that set to collect the ConsumeMessageService of every push
 * consumer found. The consumer tables and services are read by position from AttributeAccess field
 * arrays, so the indexes used here must match the order in which those classes expose their
 * fields.
 */
package com.rendarel.apm.plugin.ons;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.ConsumeMessageService;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.MQConsumerInner;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.rendarel.apm.bootstrap.AttributeAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RocketMQ客户端对象持有器（持有MQClientInstance类的实例），可以使用其遍历所有的客户端对象
 *
 */
public class RocketMqClientHolder {
    private static final int SIZE_LIMIT = 20;
    private static final Set<MQClientInstance> clientSet =
            Collections.synchronizedSet(new HashSet<MQClientInstance>());

    public static void registerClientObject(MQClientInstance client) {
        // After 20 clients are held, further registrations are dropped without notice. Re-adding a
        // client that is already held leaves the size unchanged.
        if(clientSet.size() < SIZE_LIMIT) {
            clientSet.add(client);
        }
    }

    public static void unregisterClientObject(MQClientInstance client) {
        clientSet.remove(client);
    }

    public static List<ConsumeMessageService> getAllConsumeMessageServices() {

        List<ConsumeMessageService> list = new ArrayList<>();

        // The loop iterates over a toArray snapshot, which the synchronized set produces under its
        // lock. Iterating the set directly would not be guarded against concurrent register or
        // unregister calls.
        for(MQClientInstance clientInstance : clientSet.toArray(new MQClientInstance[0])) {
            Object[] attributes = ((AttributeAccess) clientInstance).getLopsFileds();
            // Index 1 of the client's exposed fields is treated as its consumer table.
            ConcurrentHashMap<String, MQConsumerInner> consumerTable = (ConcurrentHashMap) attributes[1];
            for (MQConsumerInner consumerInner : consumerTable.values()) {
                // Only push consumers are read. Index 4 of their exposed fields is taken as the
                // consume-message service.
                if (consumerInner instanceof DefaultMQPushConsumerImpl) {
                    ConsumeMessageService consumeMessageService
                            = (ConsumeMessageService) ((AttributeAccess) consumerInner).getLopsFileds()[4];
                    list.add(consumeMessageService);
                }
            }
        }

        return list;
    }

}
