/*
 * Declares the first anonymous inner class of the shaded DefaultMQPullConsumerImpl as a target and
 * lists three entries for it. These are onSuccess taking a PullResult, onException taking a
 * Throwable, and a constructor entry. The entry list and each parameter list are built fresh on
 * every call. hasAttribute returns true, getFields is left to the base class and the
 * RocketMqConsumer tag is added.
 */
package com.rendarel.apm.plugin.ons.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PullAsyncPullCallbackListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // $1 is the JVM binary name for the first anonymous class compiled inside
        // DefaultMQPullConsumerImpl, so this target depends on the order of anonymous classes in
        // that class.
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/DefaultMQPullConsumerImpl$1");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> paramList = new ArrayList<String>();

        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.consumer.PullResult");
        TransformerMethod transformerMethod =
                new TransformerMethod("onSuccess", paramList,
                        "com.rendarel.apm.plugin.ons.consumer.interceptor.AsyncPullCallbackOnSuccessInterceptor");
        transformerMethods.add(transformerMethod);

        // A new list for onException, so the PullResult list already given to the onSuccess entry
        // is not changed.
        paramList = new ArrayList<String>();
        paramList.add("java.lang.Throwable");
        transformerMethod =
                new TransformerMethod("onException", paramList,
                        "com.rendarel.apm.plugin.rocketmq.consumer.interceptor.AsyncPullCallbackOnExceptionInterceptor");
        transformerMethods.add(transformerMethod);

        // Unlike the other entries, this one is named by the literal string constructor, passes
        // null instead of a parameter list and takes an extra true argument. It uses the same
        // interceptor class name as the matching entry in PushAsyncPullCallbackListener.
        transformerMethod =
                new TransformerMethod("constructor", null,
                        "com.rendarel.apm.plugin.ons.consumer.interceptor.AsyncPullCallbackConInterceptor", true);
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }
}
