/*
 * Registers one interceptor, SendMessageInterceptor, on two overloads of
 * MQClientAPIImpl.sendMessage. The two signatures are identical except for the package of
 * SendMessageRequestHeader, so both header package layouts are matched.
 */
package com.rendarel.apm.plugin.ons.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 拦截MQClientAPIImpl.sendMessage，覆盖SendMessageRequestHeader的两种包路径
 *
 */
public class MQClientAPIImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/MQClientAPIImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        // Parameter types are listed in declaration order as exact type names.
        // long.class.getName() and int.class.getName() yield "long" and "int", the names that
        // primitives carry.
        List<String> params = new ArrayList<String>();
        params.add(String.class.getName());
        params.add(String.class.getName());
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message");
        // Header class under common.protocol.header; the second list swaps only this entry.
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.header.SendMessageRequestHeader");
        params.add(long.class.getName());
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.CommunicationMode");
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendCallback");
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.TopicPublishInfo");
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance");
        params.add(int.class.getName());
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.hook.SendMessageContext");
        params.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl");
        // A match needs the method name and all twelve parameter types to agree; a sendMessage
        // with any other parameter list is not intercepted by this entry.
        TransformerMethod sendMessage = new TransformerMethod("sendMessage", params, "com.rendarel.apm.plugin.ons.producer.interceptor.SendMessageInterceptor");
        methods.add(sendMessage);

        // Twelve entries in the same order as above; both lists route to the same interceptor, so
        // a change to one normally needs the same change in the other.
        List<String> params2 = new ArrayList<String>();
        params2.add(String.class.getName());
        params2.add(String.class.getName());
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message");
        // Header class under remoting.protocol.header, the only difference from the first
        // signature.
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.remoting.protocol.header.SendMessageRequestHeader");
        params2.add(long.class.getName());
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.CommunicationMode");
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendCallback");
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.TopicPublishInfo");
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance");
        params2.add(int.class.getName());
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.hook.SendMessageContext");
        params2.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl");
        TransformerMethod sendMessage2 = new TransformerMethod("sendMessage", params2, "com.rendarel.apm.plugin.ons.producer.interceptor.SendMessageInterceptor");
        methods.add(sendMessage2);

        return methods;
    }
}
