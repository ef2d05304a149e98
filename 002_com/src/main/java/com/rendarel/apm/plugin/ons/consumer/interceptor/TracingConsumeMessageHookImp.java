/*
 * Implements a ConsumeMessageHook that traces and measures each batch a push consumer hands to its
 * listener. consumeMessageBefore marks the thread as consuming and reads the consumer and listener
 * from the context's consumer implementation. It then starts a trace whose source is the listener
 * class plus "#consumeMessage", starts the push metric, and tags the span with queue and message
 * details. consumeMessageAfter takes success from the context but forces failure when
 * RocketMqContext.CONSUME_EXCEPTION_LOCAL holds a throwable, then records the outcome, ends the
 * trace with 200 or 500, and clears the thread-locals. Both calls must run on the consuming thread
 * for the same batch; each skips null or empty batches and logs its exceptions rather than
 * rethrowing them.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.listener.MessageListener;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageExt;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.RocketMqSampleFilter;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.List;

public class TracingConsumeMessageHookImp implements ConsumeMessageHook {

    /**
     * Holds only constants; per-batch state lives in thread-locals and TraceCollector, so this one
     * shared instance can serve every batch.
     */
    public static final TracingConsumeMessageHookImp HOOK = new TracingConsumeMessageHookImp();

    private static final String HOOK_NAME = "LubanConsumeMessageTraceHook";

    /**
     * Written in internal slash form and passed as the trace's class name together with
     * CONSUMER_METHOD_NAME, whatever the concrete listener type is.
     */
    private static final String CONSUMER_CLASS_NAME =
            "com/aliyun/openservices/shade/com/alibaba/rocketmq/client/consumer/listener/MessageListenerConcurrently";

    private static final String CONSUMER_METHOD_NAME = "consumeMessage";

    @Override
    public String hookName() {
        return HOOK_NAME;
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {

        try {
            // A missing or empty batch starts nothing; consumeMessageAfter applies the same check,
            // so it never finishes a trace that was not started here.
            if (context == null || context.getMsgList() == null || context.getMsgList().isEmpty()) {
                return;
            }

            // 是否可以采集
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

                // 当前线程正在消费消息
                RocketMqContext.IS_IN_CONSUME_LOCAL.set(Boolean.TRUE);

                // 获取消费者
                DefaultMQPushConsumerImpl consumerImp = (DefaultMQPushConsumerImpl) TransformAccessUtils.getFromLopsAttributeMap(context, "consumerImp");
                // getLopsFileds of the consumer implementation holds the push consumer at index 0
                // and the message listener at index 2, as the casts below expect.
                Object[] attributes = ((AttributeAccess) consumerImp).getLopsFileds();
                DefaultMQPushConsumer consumer = (DefaultMQPushConsumer) attributes[0];
                MessageListener listener = (MessageListener) attributes[2];

                // 启动跟踪
                StartTraceRequest startTraceRequest =
                        new StartTraceRequest(CONSUMER_CLASS_NAME, CONSUMER_METHOD_NAME, null, null, null);

                // 设置监听器来源信息
                String url = new StringBuilder().append(((Object) listener).getClass().getName()).append("#")
                        .append(CONSUMER_METHOD_NAME).toString();
                startTraceRequest.setRealSource(url);
                startTraceRequest.setSource(url);
                startTraceRequest.setKind("RocketMqConsumer");
                // A fresh RocketMqSampleFilter is attached to every trace request.
                startTraceRequest.setSampleFilter(new RocketMqSampleFilter());

                // 创建span
                SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);

                // 获取消费者id
                String clientId = RocketMqUtils.getClientId(consumerImp);
                String group = consumer.getConsumerGroup();

                // 获取消息队列
                MessageQueue mq = context.getMq();

                // 开始埋点并设置tag
                RocketMqConsumerCollector.onPushConsumeStart(url, clientId, group, mq);
                // Tagging runs last and does nothing when TraceCollector.onStart returned null.
                setSpanTag(spanEvent, context);
            }

        } catch (Exception consumeMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", consumeMessageException);
        }

    }

    /**
     * 获取tag信息
     * @param spanEvent span的相关信息
     * @param context 消费服务传的参数
     */
    private static void setSpanTag(SpanEvent spanEvent, ConsumeMessageContext context) {

        // A null span means this batch is not being traced, so no tags are computed.
        if (spanEvent != null) {
            MessageQueue mq = context.getMq();
            String topic = mq.getTopic();
            String brokerName = mq.getBrokerName();
            int queueId = mq.getQueueId();

            // 获取消息
            List<MessageExt> msgList = context.getMsgList();

            spanEvent.addTag("topic", topic);
            spanEvent.addTag("brokerName", brokerName);
            spanEvent.addTag("brokerAddr", RocketMqUtils.getBrokerAddresses(msgList));
            spanEvent.addTag("queueId", String.valueOf(queueId));
            spanEvent.addTag("queueOffset", RocketMqUtils.getQueueOffsets(msgList));
            spanEvent.addTag("tags", RocketMqUtils.getTags(msgList));
            spanEvent.addTag("messageId", RocketMqUtils.getMsgIds(msgList));
            spanEvent.addTag("msgCount", String.valueOf(RocketMqUtils.getMsgCount(msgList)));
            spanEvent.addTag("msgBytes", String.valueOf(RocketMqUtils.getMsgBytes(msgList)));

            String deliverTimeDiffs = RocketMqUtils.getDeliverTimeDiffs(msgList);
            // The delivery-time and producer-trace tags are optional and are added only when the
            // helper returns a non-null value.
            if (deliverTimeDiffs != null) {
                spanEvent.addTag("storeTimestamp - startDeliverTime", deliverTimeDiffs);
            }

            // When the messages carry a trace id, it is tagged as produce-traceid so the consume
            // span can be matched to the producing side.
            String produceTraceId = RocketMqUtils.getMsgsTraceId((List) msgList);
            if (produceTraceId != null) {
                spanEvent.addTag("produce-traceid", produceTraceId);
            }

        }
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {

        try {
            if (context == null || context.getMsgList() == null || context.getMsgList().isEmpty()) {
                return;
            }

            // 是否可以采集
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

                String status = context.getStatus();
                boolean isSuccess = context.isSuccess();
                List<MessageExt> msgList = context.getMsgList();
                int msgCount = RocketMqUtils.getMsgCount(msgList);
                int msgBytes = RocketMqUtils.getMsgBytes(msgList);
                int reconsumeTimes = RocketMqUtils.getReconsumeTimes(msgList);

                // 异常判断
                Throwable e = RocketMqContext.CONSUME_EXCEPTION_LOCAL.get();
                if (e != null) {
                    RocketMqConsumerCollector.onException(e);
                    TraceCollector.onError(e);
                    isSuccess = false;
                }

                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                if (spanEvent != null) {

                    spanEvent.addTag("reconsumeTimes", String.valueOf(reconsumeTimes));
                    spanEvent.addTag("status", status);
                    spanEvent.addTag("isSuccess", String.valueOf(isSuccess));
                }

                if (!isSuccess) {
                    // The error trace id is null when there is no span, yet the push error is
                    // still counted.
                    String errorTraceId = (spanEvent == null ? null : spanEvent.getTraceId());
                    RocketMqConsumerCollector.onPushConsumeError(errorTraceId);
                    if (spanEvent != null) {
                        spanEvent.setSpanError(true);
                    }
                }

                // The failure argument is the negation of the final isSuccess, so it also reflects
                // a stored consume exception.
                RocketMqConsumerCollector.onPushConsumeFinally(msgCount, msgBytes, reconsumeTimes, !isSuccess);
                // 结束跟踪
                TraceCollector.onFinally(isSuccess ? 200 : 500);

                // 清空threadlocal
                RocketMqContext.IS_IN_CONSUME_LOCAL.remove();
                // Both thread-locals are removed so that a later batch on this thread inherits
                // neither the consuming marker nor a stale exception.
                RocketMqContext.CONSUME_EXCEPTION_LOCAL.remove();

            }

        } catch (Exception consumeMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", consumeMessageException);
        }

    }

}
