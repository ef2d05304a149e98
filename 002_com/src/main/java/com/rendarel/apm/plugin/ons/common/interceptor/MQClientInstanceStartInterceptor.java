/*
 * Keeps RocketMqClientHolder in step with started MQClientInstance objects and reports start
 * failures. onFinally registers the instance without checking its state. onError passes the
 * throwable to the producer and consumer collectors.
 */
package com.rendarel.apm.plugin.ons.common.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.ons.RocketMqClientHolder;
import com.rendarel.apm.plugin.rocketmq.consumer.collector.RocketMqConsumerCollector;
import com.rendarel.apm.plugin.rocketmq.producer.collector.RocketMqProducerCollector;

/**
 * com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance.start()
 * 逻辑：
 *	 启动发生异常时，若producer采集已启用，则记录producer异常
 *	 启动发生异常时，若consumer采集已启用，则记录consumer异常
 * 注册：启动结束后，注册MQClientInstance客户端对象
 */
public class MQClientInstanceStartInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        return new Object[0]; // Ignore
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {

        try {
            // A failed cast or a registration error is logged and swallowed rather than thrown
            // into start().
            RocketMqClientHolder.registerClientObject((MQClientInstance) obj);
        } catch (Exception mQClientInstanceStartException) {
            LogFactory.getLogger().log(Level.SEVERE, "", mQClientInstanceStartException);
        }
    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String methodName) {

        try {

            // Each collector is checked separately, so when both are enabled the same throwable is
            // recorded twice, once per collector.
            if (RocketMqProducerCollector.INSTANCE.isEnable()) {
                RocketMqProducerCollector.onException(throwable);
            }

            // If the producer collector throws, this step is skipped and the error is logged
            // instead.
            if (RocketMqConsumerCollector.INSTANCE.isEnable()) {
                RocketMqConsumerCollector.onException(throwable);
            }
        } catch (Exception mQClientInstanceStartException) {
            LogFactory.getLogger().log(Level.SEVERE, "", mQClientInstanceStartException);
        }
    }
}
