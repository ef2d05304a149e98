package com.rendarel.apm.plugin.ons.producer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks the sends of the shaded producer: sendKernelImpl (each attempt to one queue) and
 * sendMessageInTransaction. The interceptors read the producer (field 0) and its client
 * instance (field 1).
 */
public class DefaultMQProducerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/producer/DefaultMQProducerImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        // args[0] is the Message in every overload of both, args[1] the MessageQueue of sendKernelImpl.
        methods.add(new TransformerMethod("sendKernelImpl", null,
                "com.rendarel.apm.plugin.ons.producer.interceptor.SendKernelImplInterceptor"));
        methods.add(new TransformerMethod("sendMessageInTransaction", null,
                "com.rendarel.apm.plugin.ons.producer.interceptor.SendMsgInTransactionInterceptor"));
        return methods;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("defaultMQProducer", "mQClientFactory");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqProducer");
    }
}
