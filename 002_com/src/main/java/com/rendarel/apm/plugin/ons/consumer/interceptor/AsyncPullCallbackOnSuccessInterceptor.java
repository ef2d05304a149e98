/*
 * Completes the work begun when the async pull callback was constructed. It reads the context map
 * stored on the callback, derives message count, byte size and a failure flag from the PullResult
 * argument, and tags and closes the span opened earlier. It also hands the figures to
 * RocketMqConsumerCollector.onPullFinallyAsync. It does nothing for callbacks that carry no
 * context.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullResult;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullStatus;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageExt;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.ons.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.List;
import java.util.Map;

/**
 * intercept the AsyncPullCallback onSuccess method in order to record the pull result
 */
@SuppressWarnings("unchecked")
public class AsyncPullCallbackOnSuccessInterceptor implements Interceptor {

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
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                Map<String, Object> context = (Map<String, Object>) TransformAccessUtils
                        .getFromLopsAttributeMap(object, "context");
                // A missing context means the constructor interceptor did not run or failed, so
                // there is nothing to close.
                if (context == null) {
                    return;
                }
                // The PullResult is the first argument of the intercepted onSuccess call.
                PullResult pullResult = (PullResult) args[0];
                boolean isFoundFailed = false;

                SpanEvent spanEvent = (SpanEvent) context.get("spanEvent");

                // Counts stay 0 when pullResult is null, so the pull is still closed in the
                // collector with zero messages and not marked failed.
                int msgCount = 0;
                int msgBytes = 0;

                if (pullResult != null) {
                    PullStatus pullStatus = pullResult.getPullStatus();
                    // Any status other than FOUND, such as no new messages or an illegal offset,
                    // counts as a failed pull.
                    if (!PullStatus.FOUND.equals(pullStatus)) {
                        isFoundFailed = true;
                    }
                    List<MessageExt> msgList = pullResult.getMsgFoundList();
                    msgCount = RocketMqUtils.getMsgCount(msgList);
                    msgBytes = RocketMqUtils.getMsgBytes(msgList);

                    if (spanEvent != null) {
                        // The enum name is used as the tag, for example FOUND or NO_NEW_MSG.
                        spanEvent.addTag("status", pullStatus.name());
                        spanEvent.addTag("msgCount", String.valueOf(msgCount));
                        spanEvent.addTag("msgBytes", String.valueOf(msgBytes));
                    }
                }
                // Called even without a span, so collector figures do not depend on tracing being
                // active.
                RocketMqConsumerCollector.onPullFinallyAsync(context, msgCount, msgBytes, isFoundFailed);

                if (spanEvent != null) {
                    // Closes the span that AsyncPullCallbackConInterceptor left open.
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }

            }
        } catch (Exception rocketMqPullException) {
            LogFactory.getLogger().log(Level.SEVERE, "", rocketMqPullException);
        }
    }

}
