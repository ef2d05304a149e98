/*
 * Declares the shaded DefaultMQPushConsumerImpl as a target and lists three method entries in
 * order, each with its own interceptor class name. These are executeHookBefore taking a
 * ConsumeMessageContext, the no-argument start, and pullMessage taking a PullRequest. It names
 * five fields, returns true from hasAttribute and adds the RocketMqConsumer tag.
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

public class DefaultMQPushConsumerImplListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/DefaultMQPushConsumerImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();

        List<String> paramList = new ArrayList<String>();
        // The single parameter type is the same ConsumeMessageContext class that
        // ConsumeMessageContextListener declares as a target.
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.hook.ConsumeMessageContext");
        TransformerMethod transformerMethod =
                new TransformerMethod("executeHookBefore", paramList,
                        "com.rendarel.apm.plugin.ons.consumer.interceptor.ExecuteHookBeforeInterceptor");
        transformerMethods.add(transformerMethod);

        // The typed empty list stands for start taking no arguments.
        transformerMethod = new TransformerMethod("start", Collections.<String> emptyList(),
                "com.rendarel.apm.plugin.ons.consumer.interceptor.PushConsumerImplStartInterceptor");
        transformerMethods.add(transformerMethod);

        // Reassigned rather than cleared, so the list already passed to the executeHookBefore
        // entry stays as it was built.
        paramList = new ArrayList<String>();
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.PullRequest");
        transformerMethod =
                new TransformerMethod("pullMessage", paramList,
                        "com.rendarel.apm.plugin.ons.consumer.interceptor.PushConsumerAsyncPullInterceptor");
        transformerMethods.add(transformerMethod);

        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // Five field names, three more than each pull consumer listener names. As strings they are
        // not checked by the compiler, and Arrays.asList makes the list fixed-size.
        return Arrays.asList("defaultMQPushConsumer", "mQClientFactory", "messageListenerInner", "pullAPIWrapper",
                "consumeMessageService");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }
}
