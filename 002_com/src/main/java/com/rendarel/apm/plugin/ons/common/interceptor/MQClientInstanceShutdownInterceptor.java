/*
 * Removes an MQClientInstance from RocketMqClientHolder once its shutdown call has left it in
 * state SHUTDOWN_ALREADY. Only onFinally acts, and it reads the state from the instance's exposed
 * fields rather than through the client API.
 */
package com.rendarel.apm.plugin.ons.common.interceptor;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.ServiceState;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.ons.RocketMqClientHolder;

/**
 * com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance.shutdown
 * 逻辑：
 *   如果Client对应的状态变为SHUTDOWN_ALREADY，含义：MQClientInstance客户端对象已关闭
 *   则从注册表中注销该MQClientInstance客户端对象
 */
public class MQClientInstanceShutdownInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        return new Object[0]; // Ignore
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {

        try {
            MQClientInstance mqClientInstance = (MQClientInstance) obj;
            AttributeAccess mqClient = (AttributeAccess) mqClientInstance;
            // Index 3 is "serviceState" in the field list that MQClientInstanceListener declares,
            // so reordering that list breaks this read. A value that is not a ServiceState fails
            // the cast and is logged.
            ServiceState serviceState = (ServiceState) mqClient.getLopsFileds()[3];
            //客户端对象已关闭
            if (ServiceState.SHUTDOWN_ALREADY.equals(serviceState)) {
                RocketMqClientHolder.unregisterClientObject(mqClientInstance);
            }
        } catch (Exception mQClientInstanceShutdownException) {
            LogFactory.getLogger().log(Level.SEVERE, "", mQClientInstanceShutdownException);
        }
    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String methodName) {
        // Ignore
    }
}
