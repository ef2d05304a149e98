/*
 * Instruments a producer send on a chosen message queue as a traced publish. onStart opens a span,
 * tags it with queue and message data, reports the publish start and stores the nameserver address
 * in a thread-local. onError passes the exception on and flags the thread as failed. onFinally
 * decides failure from that flag or the send status, reports count and size, and clears both
 * thread-locals. Everything runs only while the collector is enabled, and exceptions are logged
 * rather than thrown.
 */
package com.rendarel.apm.plugin.ons.producer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

public class SendKernelImplInterceptor implements Interceptor {
    /**
     * Per-thread failure flag, set by onError and read then removed by onFinally, so concurrent
     * sends on other threads through this instance never see each other's failures.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String methodClass, String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                DefaultMQProducerImpl producerImp = (DefaultMQProducerImpl) object;
                // The first element of getLopsFileds on the impl is cast to the DefaultMQProducer
                // that supplies the group and nameserver address.
                DefaultMQProducer producer = (DefaultMQProducer) ((AttributeAccess) producerImp).getLopsFileds()[0];
                // clientId实例ID
                String clientId = RocketMqUtils.getClientId(producerImp);

                // 生产者group名称
                String group = producer.getProducerGroup();

                // 批量消息的时候需要考虑多个
                Message msg = (Message) args[0];
                int msgCount = RocketMqUtils.getMessageCount(msg);
                int msgBytes = msg.getBody().length;

                // 投递队列
                MessageQueue mq = (MessageQueue) args[1];

                // Tags are added only when this returns a span, but the collector start on the
                // next line is reported either way.
                SpanEvent spanEvent = TraceCollector.onStart(methodClass, methodName, "RocketMqProducer");

                RocketMqProducerCollector.onOnsPublishStart(clientId, group, mq);

                if (spanEvent != null) {
                    // The message is handed over before the send goes ahead, and only when a span
                    // was started.
                    RocketMqUtils.setMsgTraceId(msg);
                    spanEvent.addTag("topic", mq.getTopic());
                    spanEvent.addTag("brokerName", mq.getBrokerName());
                    spanEvent.addTag("queueId", String.valueOf(mq.getQueueId()));
                    spanEvent.addTag("tags", msg.getTags());
                    spanEvent.addTag("msgCount", String.valueOf(msgCount));
                    spanEvent.addTag("msgBytes", String.valueOf(msgBytes));
                }

                // 在调用发送接口之前设置NameServer
                String nameServer = producer.getNamesrvAddr();
                // Held on this thread until onFinally removes it, so code running on the same
                // thread during the send can read it.
                RocketMqContext.NAMESERVER_LOCAL.set(nameServer);
            }
        } catch (Exception rocketMqPublishException) {
            // Any failure above, such as a bad cast or a null body, skips the remaining steps and
            // is logged at SEVERE without leaving onStart.
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPublishException);
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String methodClass, String methodName) {
        try {
            // 生产日志
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                RocketMqProducerCollector.onException(e);
                TraceCollector.onError(e);
                // Lets onFinally count the send as failed even when result is null.
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception rocketMqPublishException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPublishException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String methodClass, String methodName) {
        try {
            // 生产日志
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                boolean isSendFailed = false;
                // Failure is the onError flag or a status other than SEND_OK, so a
                // FLUSH_DISK_TIMEOUT result without an exception still counts as failed.
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isSendFailed = true;
                }

                // Count and size are computed again from the arguments, since onStart keeps
                // nothing for them.
                Message msg = (Message) args[0];
                int msgCount = RocketMqUtils.getMessageCount(msg);
                int msgBytes = msg.getBody().length;

                SendResult sendResult = (SendResult) result;
                SpanEvent spanEvent = TraceCollector.getSpanEvent();

                // A null result skips the status check and the result tags, leaving failure to the
                // flag alone.
                if (result != null) {
                    SendStatus sendStatus = sendResult.getSendStatus();
                    if (!SendStatus.SEND_OK.equals(sendStatus)) {
                        isSendFailed = true;
                    }
                    if (spanEvent != null) {
                        spanEvent.addTag("sendResult", sendStatus.name());
                        spanEvent.addTag("messageId", sendResult.getMsgId());
                        spanEvent.addTag("queueOffset", String.valueOf(sendResult.getQueueOffset()));
                    }
                }
                if (isSendFailed) {
                    RocketMqProducerCollector.onPublishError(TraceCollector.getTraceId());
                }
                RocketMqProducerCollector.onPublishFinally(msgCount, msgBytes, isSendFailed);
                TraceCollector.onFinally();
                // Both thread-locals are cleared so the next call on this thread starts without a
                // stale flag or address.
                hasErrorLocal.remove();
                RocketMqContext.NAMESERVER_LOCAL.remove();
            }
        } catch (Exception rocketMqPublishException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPublishException);
        }

    }
}
