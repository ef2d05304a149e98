/*
 * After DefaultMQPushConsumerImpl.start returns, registers the shared tracing consume-message hook
 * on that consumer exactly once. A "registeredHook" flag in the consumer's attribute map records
 * the registration. Errors thrown by start are reported to RocketMqConsumerCollector when
 * collection is enabled.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

/**
 * intercept DefaultMQPushConsumerImpl's start method in order to register the consumer hook
 *
 */
@SuppressWarnings("unchecked")
public class PushConsumerImplStartInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                // Only failures of start itself reach here; hook registration problems are logged
                // in onFinally instead.
                RocketMqConsumerCollector.onException(e);
            }
        } catch (Exception pushConsumerImpStartException) {
            LogFactory.getLogger().log(Level.SEVERE, "", pushConsumerImpStartException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Casting a null reference is allowed in Java, so the null check that follows still
            // guards the calls.
            DefaultMQPushConsumerImpl consumerImp = (DefaultMQPushConsumerImpl) object;
            if (object != null) {
                Boolean isRegisteredHook = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(consumerImp , "registeredHook");
                // An absent flag reads as null and counts as not registered, so the first start
                // registers the hook and any later start skips it.
                if (!Boolean.TRUE.equals(isRegisteredHook)) {
                    // The hook is registered whether or not collection is enabled, and the same
                    // HOOK instance is shared by all consumers.
                    consumerImp.registerConsumeMessageHook(TracingConsumeMessageHookImp.HOOK);
                    TransformAccessUtils.saveToLopsAttributeMap(consumerImp , "registeredHook" , Boolean.TRUE);
                }
            }
        } catch (Exception pushConsumerImpStartException) {
            LogFactory.getLogger().log(Level.SEVERE, "", pushConsumerImpStartException);
        }
    }
}
