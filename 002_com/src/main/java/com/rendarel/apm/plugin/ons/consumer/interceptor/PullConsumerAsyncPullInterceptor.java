/*
 * Before an async pull on a pull consumer, records the client id, consumer group, message queue
 * and name server in the thread-local RocketMqContext, where AsyncPullCallbackConInterceptor reads
 * them. Errors thrown by the pull are passed to RocketMqConsumerCollector. The thread-local
 * context is removed in onFinally whether or not the pull succeeded.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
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
 * this use the DefaultMQPullConsumerImpl and get the clientId
 *
 */
public class PullConsumerAsyncPullInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // With collection disabled the context stays empty, and the constructor interceptor
            // does no work either.
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                DefaultMQPullConsumerImpl consumerImpl = (DefaultMQPullConsumerImpl) object;
                // Field 0 exposed by the impl is expected to be its DefaultMQPullConsumer, the
                // source of group and name server.
                DefaultMQPullConsumer consumer = (DefaultMQPullConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];
                String clientId = RocketMqUtils.getClientId(consumerImpl);
                String group = consumer.getConsumerGroup();
                String nameserver = consumer.getNamesrvAddr();

                // For the pull consumer the queue is passed directly as the first argument.
                MessageQueue mq = (MessageQueue) args[0];

                // Keys written here must match those read by AsyncPullCallbackConInterceptor.
                Map<String, Object> context = RocketMqContext.getContext();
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
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                // Only errors thrown by the pull call itself are reported here, not failures
                // delivered later to the callback.
                RocketMqConsumerCollector.onException(e);
            }
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Removal runs even when collection is disabled, so a context from one pull never
            // leaks into later work on this thread.
            RocketMqContext.CONTEXT_LOCAL.remove();
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
    }

}
