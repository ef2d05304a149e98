/*
 * Measures an inner send to a broker address. onStart tags the span already current on the thread
 * with that address and reports the inner send start. onError only sets a per-thread flag.
 * onFinally reports the outcome with message count and size, then clears the flag. It neither
 * opens nor finishes a span and never passes the exception to the collector. Work runs only while
 * the collector is enabled, and exceptions are logged, not rethrown.
 */
package com.rendarel.apm.plugin.ons.producer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

public class SendMessageInterceptor implements Interceptor {
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String methodClass, String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                // Here the producer impl is the twelfth argument rather than the intercepted
                // object; the broker address is args[0] and the message args[2].
                DefaultMQProducerImpl producerImp = (DefaultMQProducerImpl) args[11];
                DefaultMQProducer producer = (DefaultMQProducer) ((AttributeAccess) producerImp).getLopsFileds()[0];
                // clientId实例ID
                String clientId = RocketMqUtils.getClientId(producerImp);

                // 生产者group名称
                String group = producer.getProducerGroup();

                String brokerAddr = ((String) args[0]).replace("/", "");

                // Reads whatever span is current on this thread instead of starting one, so the
                // tag is added only when one exists.
                SpanEvent spanEvent = TraceCollector.getSpanEvent();

                if (spanEvent != null) {
                    spanEvent.addTag("brokerAddr", brokerAddr);
                }

                RocketMqProducerCollector.onInnerSendStart(clientId, group, brokerAddr);
            }
        } catch (Exception sendMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", sendMessageException);
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String methodClass, String methodName) {
        try {
            // 生产日志
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                // Only the flag is set; this interceptor does not report the exception itself.
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception sendMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", sendMessageException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String methodClass, String methodName) {
        try {
            // 生产日志
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                boolean isSendFailed = false;
                // Failure is the flag or a status other than SEND_OK; with a null result only the
                // flag decides.
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isSendFailed = true;
                }

                Message msg = (Message) args[2];
                int msgCount = RocketMqUtils.getMessageCount(msg);
                int msgBytes = msg.getBody().length;

                SendResult sendResult = (SendResult) result;

                if (result != null) {
                    SendStatus sendStatus = sendResult.getSendStatus();
                    if (!SendStatus.SEND_OK.equals(sendStatus)) {
                        isSendFailed = true;
                    }
                }
                if (isSendFailed) {
                    // Errors and totals go through the onInnerSend methods, not the publish ones.
                    RocketMqProducerCollector.onInnerSendError(TraceCollector.getTraceId());
                }
                RocketMqProducerCollector.onInnerSendFinally(msgCount, msgBytes, isSendFailed);
                // Cleared so a later call on this thread does not inherit the failure.
                hasErrorLocal.remove();
            }
        } catch (Exception sendMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", sendMessageException);
        }
    }
}
