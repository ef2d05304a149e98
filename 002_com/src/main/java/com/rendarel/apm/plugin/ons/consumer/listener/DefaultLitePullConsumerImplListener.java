/*
 * Declares the shaded DefaultLitePullConsumerImpl as a target and names two of its methods, each
 * paired with its own interceptor class name. These are the no-argument start and a six-parameter
 * pullSyncImpl. The list is rebuilt on every call, with start first and pullSyncImpl second. Two
 * fields are named, hasAttribute returns true and the RocketMqConsumer tag is added.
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

public class DefaultLitePullConsumerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/DefaultLitePullConsumerImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        // The explicit <String> witness keeps the empty list typed as List<String> in argument
        // position; older Java inference would otherwise infer List<Object> there and fail to
        // compile.
        TransformerMethod transformerMethod =
                new TransformerMethod("start", Collections.<String> emptyList(),
                        "com.rendarel.apm.plugin.rocketmq.consumer"
                                + ".interceptor.PullConsumerImplStartInterceptor");
        transformerMethods.add(transformerMethod);

        // Six types in the order MessageQueue, SubscriptionData, long, int, boolean, long. The two
        // longs are added separately, so dropping or reordering one describes a different
        // signature.
        List<String> paramList = new ArrayList<String>();
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue");
        paramList
                .add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData");
        paramList.add(long.class.getName());
        paramList.add(int.class.getName());
        paramList.add(boolean.class.getName());
        paramList.add(long.class.getName());
        transformerMethod =
                new TransformerMethod("pullSyncImpl", paramList, "com.rendarel.apm.plugin.ons.consumer"
                        + ".interceptor.SyncPullInterceptor");
        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // Two field names as plain strings, in a fixed-size list.
        return Arrays.asList("defaultLitePullConsumer", "mQClientFactory");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }
}
