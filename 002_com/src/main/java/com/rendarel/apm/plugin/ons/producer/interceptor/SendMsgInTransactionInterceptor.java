/*
 * Instruments a transactional send as a traced transaction. onStart opens a span tagged with the
 * message's UNIQ_KEY property and reports the transaction start for the client and group. onError
 * passes the exception to the collector and tracer and flags the thread. onFinally treats the
 * transaction as failed on that flag, a send status other than SEND_OK or a local state other than
 * COMMIT_MESSAGE. It then reports the error and finish, finishes the trace and clears the flag.
 * All of this runs only while the collector is enabled, and exceptions are logged.
 */
package com.rendarel.apm.plugin.ons.producer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.TransactionSendResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

public class SendMsgInTransactionInterceptor implements Interceptor {
    /**
     * Per-thread flag from onError, read and removed in onFinally so each call on a thread starts
     * clean.
     */
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String methodClass, String methodName) {
        try {
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                DefaultMQProducerImpl producerImp = (DefaultMQProducerImpl) object;
                DefaultMQProducer producer = (DefaultMQProducer) ((AttributeAccess) producerImp).getLopsFileds()[0];
                // clientId实例ID
                String clientId = RocketMqUtils.getClientId(producerImp);
                // 生产者group名称
                String group = producer.getProducerGroup();

                Message msg = (Message) args[0];
                // Read before the span starts but used only if a span is returned.
                String transactionId = msg.getUserProperty("UNIQ_KEY");

                SpanEvent spanEvent = TraceCollector.onStart(methodClass, methodName, "RocketMqProducer");

                // Only client id and group are reported; no queue, message count or size is
                // recorded for transactions.
                RocketMqProducerCollector.onTransactionStart(clientId, group);

                if (spanEvent != null) {
                    spanEvent.addTag("transactionId", transactionId);
                }
            }
        } catch (Exception transactionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", transactionException);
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
                // Marks the failure for onFinally, which may receive a null result after an
                // exception.
                hasErrorLocal.set(Boolean.TRUE);
            }
        } catch (Exception transactionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", transactionException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String methodClass, String methodName) {
        try {
            // 生产日志
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                boolean isTransactionFailed = false;
                // Any one of three conditions fails the transaction, so SEND_OK with
                // ROLLBACK_MESSAGE or UNKNOW still counts as failed.
                if (Boolean.TRUE.equals(hasErrorLocal.get())) {
                    isTransactionFailed = true;
                }
                TransactionSendResult transactionResult = (TransactionSendResult) result;
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                // With a null result neither status is checked or tagged, so only the flag
                // decides.
                if (result != null) {
                    SendStatus sendStatus = transactionResult.getSendStatus();
                    LocalTransactionState localTransactionState = transactionResult.getLocalTransactionState();
                    if (!SendStatus.SEND_OK.equals(sendStatus)) {
                        isTransactionFailed = true;
                    }
                    if (!LocalTransactionState.COMMIT_MESSAGE.equals(localTransactionState)) {
                        isTransactionFailed = true;
                    }
                    if (spanEvent != null) {
                        spanEvent.addTag("sendResult", sendStatus.name());
                        spanEvent.addTag("localTransactionState", localTransactionState.name());
                    }
                }
                if (isTransactionFailed) {
                    RocketMqProducerCollector.onTransactionError(TraceCollector.getTraceId());
                }
                // Called in every case, after onTransactionError when the transaction failed.
                RocketMqProducerCollector.onTransactionFinally();
                TraceCollector.onFinally();
                hasErrorLocal.remove();
            }
        } catch (Exception transactionException) {
            // An exception here skips the rest of the block, including TraceCollector.onFinally
            // and the flag removal, and is only logged.
            LogFactory.getLogger().log(Level.SEVERE, "", transactionException);
        }
    }
}
