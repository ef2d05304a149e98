/*
 * Records the exception of a pull consumer start that throws in the consumer collector's exception
 * model, when that collector is enabled; a successful start records nothing.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;

/**
 * start() of a pull consumer: a failed start is counted as a consumer exception.
 */
public class PullConsumerImplStartInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String methodName) {
        try {
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                // Only onError receives the throwable, so just failed starts are counted; a fault
                // while counting is logged and not passed to the client.
                RocketMqConsumerCollector.onException(throwable);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {
    }
}
