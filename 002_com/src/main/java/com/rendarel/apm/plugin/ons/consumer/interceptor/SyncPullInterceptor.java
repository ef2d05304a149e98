/*
 * Traces and measures one pull call on either a lite-pull or a plain pull consumer implementation.
 * onStart reads the client id, group and name server address from the intercepted consumer,
 * publishes the name server in RocketMqContext.NAMESERVER_LOCAL, opens a span tagged with the
 * queue taken from args[0], and starts the pull metric. onError records the throwable and sets a
 * per-thread failure flag. onFinally combines that flag with the pull status, records message
 * count and bytes, closes the metric and span, and clears both thread-locals. Because state passes
 * through thread-locals, the callbacks must run on one thread in the order start, optional error,
 * finally, and each one logs its own exceptions instead of throwing them.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultLitePullConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultLitePullConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageExt;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.List;

public class SyncPullInterceptor implements Interceptor {

    /* 是否有异常 */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    /**
     * Returns an empty array in every case, whether or not collection is enabled and whether or
     * not tracing threw.
     */
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {

            // 是否可以采集
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

                // These "unknown" defaults remain when the target is neither consumer
                // implementation type, so the context and the metric still receive non-null
                // values.
                String clientId = "unknown";
                String group = "unknown";
                String nameserver = "unknown";
                if (object instanceof DefaultLitePullConsumerImpl) {

                    // 获取消费者信息
                    DefaultLitePullConsumerImpl consumerImpl = (DefaultLitePullConsumerImpl) object;
                    // The first element of getLopsFileds is cast to the public consumer; group and
                    // name server are read from it, while the client id comes from the
                    // implementation.
                    DefaultLitePullConsumer consumer =
                            (DefaultLitePullConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];
                    clientId = RocketMqUtils.getClientId(consumerImpl);
                    group = consumer.getConsumerGroup();
                    nameserver = consumer.getNamesrvAddr();

                } else if (object instanceof DefaultMQPullConsumerImpl) {

                    // 获取消费者信息
                    DefaultMQPullConsumerImpl consumerImpl = (DefaultMQPullConsumerImpl) object;
                    DefaultMQPullConsumer consumer =
                            (DefaultMQPullConsumer) ((AttributeAccess) consumerImpl).getLopsFileds()[0];
                    clientId = RocketMqUtils.getClientId(consumerImpl);
                    group = consumer.getConsumerGroup();
                    nameserver = consumer.getNamesrvAddr();

                }

                // Set before the span starts so that code running on this thread during the pull
                // can read it; onFinally removes it.
                RocketMqContext.NAMESERVER_LOCAL.set(nameserver);

                // The intercepted pull's first argument is the MessageQueue being pulled; its
                // topic, broker and queue id tag the span and also feed onPullStart.
                MessageQueue mq = (MessageQueue) args[0];

                // 创建span
                SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "RocketMqConsumer");
                // TraceCollector.onStart may return null; the tags are then skipped, but the pull
                // metric still starts.
                if (spanEvent != null) {
                    spanEvent.addTag("topic", mq.getTopic());
                    spanEvent.addTag("brokerName", mq.getBrokerName());
                    spanEvent.addTag("queueId", String.valueOf(mq.getQueueId()));
                }

                // 开始埋点
                RocketMqConsumerCollector.onPullStart(clientId, group, mq);

            }

        } catch (Exception rocketMqPullException) {
            // 埋点异常
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {

            // 是否可以采集
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {

                // 记录异常
                RocketMqConsumerCollector.onException(e);

                // 拉消息异常
                RocketMqConsumerCollector.onPullError(TraceCollector.getTraceId());

                // Runs after the collector's exception and error-count recording, and marks the
                // current trace as errored.
                TraceCollector.onError(e);

                // 保存异常标志
                hasErrorLocal.set(Boolean.TRUE);
            }

        } catch (Exception rocketMqPullException) {
            // 埋点异常
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // 是否可以采集
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                // A pull counts as failed if it threw or if its status is anything other than
                // FOUND; for example, a NO_NEW_MSG result with no exception still sets this to
                // true.
                boolean isFoundFailed = false;

                // 获取异常标志
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isFoundFailed = true;
                }

                // With a null result, no status is read and no tags are added; count and bytes
                // stay 0, and only the error flag decides failure.
                PullResult pullResult = (PullResult) result;
                int msgCount = 0;
                int msgBytes = 0;
                if (pullResult != null) {

                    PullStatus pullStatus = pullResult.getPullStatus();

                    // 状态判断
                    if (!PullStatus.FOUND.equals(pullStatus)) {
                        isFoundFailed = true;
                    }

                    List<MessageExt> msgList = pullResult.getMsgFoundList();
                    msgCount = RocketMqUtils.getMsgCount(msgList);
                    msgBytes = RocketMqUtils.getMsgBytes(msgList);

                    SpanEvent spanEvent = TraceCollector.getSpanEvent();
                    if (spanEvent != null) {
                        spanEvent.addTag("status", pullStatus.name());
                        spanEvent.addTag("msgCount", String.valueOf(msgCount));
                        spanEvent.addTag("msgBytes", String.valueOf(msgBytes));
                    }

                }

                // 结束埋点
                RocketMqConsumerCollector.onPullFinally(msgCount, msgBytes, isFoundFailed);
                // 结束跟踪
                TraceCollector.onFinally();
                // 清空标志
                hasErrorLocal.remove();
                // Clearing the flag and the name server here keeps a later pull on this thread
                // from inheriting stale values.
                RocketMqContext.NAMESERVER_LOCAL.remove();
            }

        } catch (Exception rocketMqPullException) {
            // 埋点异常
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
    }
}
