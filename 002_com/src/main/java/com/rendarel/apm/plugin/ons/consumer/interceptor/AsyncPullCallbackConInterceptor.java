/*
 * Runs after an async pull callback is constructed and turns the thread-local RocketMqContext into
 * state carried by the callback object. It expects clientId, group and messageQueue to have been
 * put on this thread by the push or pull consumer's async-pull interceptor. It opens a trace span
 * tagged with the queue's topic, broker and queue id and asks RocketMqConsumerCollector for
 * pull-start records. It then stores the whole context map on the callback under "context" so
 * AsyncPullCallbackOnSuccessInterceptor can complete the pull.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.Map;

/**
 * intercept the AsyncPullCallback constructor in order to get the topic,broker,queueId tags
 */
@SuppressWarnings("unchecked")
public class AsyncPullCallbackConInterceptor implements Interceptor {
    /**
     * Class and method under which the pull span is reported, written in internal slash-separated
     * form.
     */
    private static final String PUSH_CONSUMER_CLASS_NAME = "com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/DefaultMQPushConsumerImpl";
    private static final String PULL_MESSAGE_METHOD_NAME = "pullMessage";
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // When collection is disabled, no context is attached to the callback, and the
            // onSuccess interceptor then returns early.
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                Map<String, Object> context = RocketMqContext.getContext();
                String clientId = (String) context.get("clientId");
                String group = (String) context.get("group");
                MessageQueue mq = (MessageQueue) context.get("messageQueue");
                // to get topic message and so on
                SpanEvent spanEvent = TraceCollector.onStart(PUSH_CONSUMER_CLASS_NAME, PULL_MESSAGE_METHOD_NAME, "RocketMqConsumer");
                if (spanEvent != null) {
                    // If the context has no messageQueue, mq is null and this throws; the catch
                    // logs it and nothing is saved on the callback.
                    spanEvent.addTag("topic", mq.getTopic());
                    spanEvent.addTag("brokerName", mq.getBrokerName());
                    spanEvent.addTag("queueId", String.valueOf(mq.getQueueId()));

                    // The span is kept in the context before onFinally(false) so the onSuccess
                    // interceptor can close it later with onFinallySpanEvent.
                    context.put("spanEvent", spanEvent);
                    TraceCollector.onFinally(false);
                }

                // The returned records travel in the context so onPullFinallyAsync receives the
                // same map at completion.
                Map<String, Object> records = RocketMqConsumerCollector.onPullStartAsync(clientId, group, mq);
                context.put("records", records);

                // The key "context" must match the one read by
                // AsyncPullCallbackOnSuccessInterceptor.
                TransformAccessUtils.saveToLopsAttributeMap(object , "context", context);
            }
        } catch (Exception pullMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", pullMessageException);
        }
    }

}
