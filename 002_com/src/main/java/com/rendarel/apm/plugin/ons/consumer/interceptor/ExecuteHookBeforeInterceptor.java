/*
 * Before consume-message hooks run, stores the intercepted object in the attribute map of the
 * ConsumeMessageContext passed as the first argument, under "consumerImp", so hook code holding
 * only the context can reach the consumer. Only onStart does work, and any failure is logged
 * without reaching the intercepted call.
 */
package com.rendarel.apm.plugin.ons.consumer.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

/**
 *
 * set DefaultMQPushConsumerImpl to the attribute map of ConsumeMessageContext,
 * for get consumerGroup by DefaultMQPushConsumerImpl.
 */
@SuppressWarnings("unchecked")
public class ExecuteHookBeforeInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            ConsumeMessageContext context = (ConsumeMessageContext) args[0];
            // The key "consumerImp" is the name hook code must use to read the consumer back.
            TransformAccessUtils.saveToLopsAttributeMap(context , "consumerImp" , object);
        } catch (Exception executeHookBeforeException) {
            LogFactory.getLogger().log(Level.SEVERE, "", executeHookBeforeException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

    }
}
