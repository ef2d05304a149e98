/*
 * Instruments MQClientInstance so that start() and shutdown() run MQClientInstanceStartInterceptor
 * and MQClientInstanceShutdownInterceptor, and exposes four fields by position. The start
 * interceptor registers the instance with RocketMqClientHolder. The shutdown interceptor
 * unregisters it once the state reads SHUTDOWN_ALREADY.
 */
package com.rendarel.apm.plugin.ons.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* 逻辑：
* com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance.start()
*   启动发生异常时，记录producer和consumer异常
*   启动结束后，注册MQClientInstance客户端对象
* com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance.shutdown
*   如果Client对应的状态变为SHUTDOWN_ALREADY，含义：MQClientInstance客户端对象已关闭
*   则从注册表中注销该MQClientInstance客户端对象
*
*/
public class MQClientInstanceListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/factory/MQClientInstance");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        // Both are no-argument methods, matched by an empty parameter list.
        TransformerMethod start= new TransformerMethod("start", Collections.<String>emptyList(), "com.rendarel.apm.plugin.ons.common.interceptor.MQClientInstanceStartInterceptor");
        methods.add(start);

        TransformerMethod shutdown = new TransformerMethod("shutdown", Collections.<String>emptyList(), "com.rendarel.apm.plugin.ons.common.interceptor.MQClientInstanceShutdownInterceptor");
        methods.add(shutdown);

        return methods;
    }

    @Override
    public List<String> getFields() {
        // The list position is the index into getLopsFileds(). MQClientInstanceShutdownInterceptor
        // reads index 3 as the ServiceState, so entries must not be reordered or inserted before
        // it.
        return Arrays.asList("clientConfig", // Field0
                "consumerTable", // Field1 消费者信息
                "adminExtTable", // Field2
                "serviceState"); // Field3
    }
}
