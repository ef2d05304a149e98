/*
 * Declares the shaded DefaultMQPullConsumerImpl as a target and lists four method entries: start,
 * the synchronous pullSyncImpl and two overloads of pullAsyncImpl. Both async entries use the same
 * interceptor class name. The list is rebuilt on every call in that order. Before each new
 * signature, paramList is replaced with a new ArrayList instead of being emptied. Two fields are
 * named, hasAttribute returns true and the RocketMqConsumer tag is added.
 */
package com.rendarel.apm.plugin.ons.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultMQPullConsumerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/DefaultMQPullConsumerImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();

        // start takes no arguments, so it gets a typed empty parameter list.
        TransformerMethod transformerMethod = new TransformerMethod("start", Collections.<String> emptyList(),
                "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.PullConsumerImplStartInterceptor");
        transformerMethods.add(transformerMethod);

        // The same six-type signature as the lite pull consumer's pullSyncImpl entry:
        // MessageQueue, SubscriptionData, long, int, boolean, long.
        List<String> paramList = new ArrayList<String>();
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue");
        paramList
                .add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData");
        paramList.add(long.class.getName());
        paramList.add(int.class.getName());
        paramList.add(boolean.class.getName());
        paramList.add(long.class.getName());
        transformerMethod =
                new TransformerMethod("pullSyncImpl", paramList, "com.rendarel.apm.plugin.ons.consumer.interceptor.SyncPullInterceptor");
        transformerMethods.add(transformerMethod);

        // A new list rather than clear(). The previous entry was built from paramList, so adding
        // to that list in place could alter the signature already handed to it.
        paramList = new ArrayList<String>();
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue");
        paramList
                .add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData");
        paramList.add(long.class.getName());
        paramList.add(int.class.getName());
        // The seven types are the six of pullSyncImpl with a PullCallback inserted fifth, right
        // after the int.
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullCallback");
        paramList.add(boolean.class.getName());
        paramList.add(long.class.getName());
        transformerMethod = new TransformerMethod("pullAsyncImpl", paramList,
                "com.rendarel.apm.plugin.ons.consumer.interceptor.PullConsumerAsyncPullInterceptor");
        transformerMethods.add(transformerMethod);

        // The second pullAsyncImpl overload is identical to the one above except that its second
        // type is java.lang.String instead of SubscriptionData. The method name alone therefore
        // does not tell the two entries apart; only the parameter list does.
        paramList = new ArrayList<String>();
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue");
        paramList.add("java.lang.String");
        paramList.add(long.class.getName());
        paramList.add(int.class.getName());
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullCallback");
        paramList.add(boolean.class.getName());
        paramList.add(long.class.getName());
        // Both overloads name the same interceptor class, so one interceptor serves either
        // signature.
        transformerMethod = new TransformerMethod("pullAsyncImpl", paramList,
                "com.rendarel.apm.plugin.ons.consumer.interceptor.PullConsumerAsyncPullInterceptor");
        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // Two field names, given as plain strings that the compiler does not check.
        return Arrays.asList("defaultMQPullConsumer", "mQClientFactory");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }
}
