package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;

/**
 * RemotingHelper.exceptionSimpleDesc(Throwable): the client describes a listener's exception
 * with it while consuming; on a consuming thread the exception is kept for the consume hook.
 */
public class ExceptionSimpleDescInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        if (Boolean.TRUE.equals(RocketMqContext.IS_IN_CONSUME_LOCAL.get()) && params.length > 0
                && params[0] instanceof Throwable) {
            RocketMqContext.CONSUME_EXCEPTION_LOCAL.set((Throwable) params[0]);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {
    }
}
