/*
 * Ends, on the callback thread, an asynchronous pull that failed. It reads the context map kept in
 * the callback's attribute map and closes the pull's metric call as failed with no messages. It
 * then counts the thrown exception and, when the context holds a span, marks that span with the
 * exception and finishes it. The work runs in onFinally, after the callback method itself has run,
 * and any fault is logged rather than passed on.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

import java.util.Map;

/**
 * onException(Throwable) of an asynchronous pull's callback: ends the pull that the callback's
 * constructor recorded (context in the callback's attribute map) as failed, counts the exception
 * and finishes the pull's span as failed.
 */
public class AsyncPullCallbackOnExceptionInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                Map<String, Object> context = (Map<String, Object>) TransformAccessUtils
                        .getFromLopsAttributeMap(object, "context");
                // No context means nothing was recorded for this pull, so there is nothing to end.
                if (context == null) {
                    return;
                }
                // args[0] is the callback's Throwable parameter; the same object is counted and
                // attached to the span.
                Throwable throwable = (Throwable) args[0];
                RocketMqConsumerCollector.onPullFinallyAsync(context, 0, 0, true);
                RocketMqConsumerCollector.onException(throwable);
                SpanEvent spanEvent = (SpanEvent) context.get("spanEvent");
                if (spanEvent != null) {
                    TraceCollector.onError(spanEvent, throwable);
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
