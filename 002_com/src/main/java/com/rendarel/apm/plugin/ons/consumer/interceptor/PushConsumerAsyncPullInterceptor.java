/*
 * Before an async pull on a push consumer, records the client id, consumer group, message queue
 * and name server in the thread-local RocketMqContext for AsyncPullCallbackConInterceptor. It then
 * clears that context in onFinally. Unlike the pull-consumer variant, errors thrown by the pull
 * are not reported.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.PullRequest;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.Map;

/**
 * this use the DefaultMQPushConsumerImpl and get the clientId
 */
public class PushConsumerAsyncPullInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                DefaultMQPushConsumerImpl consumerImpl = (DefaultMQPushConsumerImpl) object;
                // Field 0 exposed by the impl is expected to be its DefaultMQPushConsumer, which
                // supplies group and name server.
                DefaultMQPushConsumer consumer = (DefaultMQPushConsumer) ((AttributeAccess)consumerImpl).getLopsFileds()[0];
                String clientId = RocketMqUtils.getClientId(consumerImpl);
                String group = consumer.getConsumerGroup();
                String nameserver = consumer.getNamesrvAddr();

                // For the push consumer the first argument is a PullRequest, and the queue is
                // taken from it rather than passed directly.
                PullRequest pullRequest = (PullRequest) args[0];
                MessageQueue mq = pullRequest.getMessageQueue();

                Map<String, Object> context = RocketMqContext.getContext();
                // Keys written here must match those read by AsyncPullCallbackConInterceptor.
                context.put("clientId", clientId);
                context.put("group", group);
                context.put("messageQueue", mq);
                context.put("nameServer", nameserver);
            }
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Removal runs unconditionally so a stale context cannot be picked up by a later pull
            // on this thread.
            RocketMqContext.CONTEXT_LOCAL.remove();
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
    }
}
