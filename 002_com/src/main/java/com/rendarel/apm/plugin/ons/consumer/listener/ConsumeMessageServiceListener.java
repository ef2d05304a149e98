/*
 * Declares both shaded RocketMQ consume services, the concurrent and the orderly one, as targets
 * of a single listener. Both classes therefore share one submitConsumeRequest entry with a
 * four-parameter signature and one interceptor class name. It also names four fields of those
 * classes, returns true from hasAttribute and adds the RocketMqConsumer tag.
 */
package com.rendarel.apm.plugin.ons.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumeMessageServiceListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // A fresh set on each call. Class names here use the slash-separated internal form, unlike
        // the dotted parameter type names below.
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/ConsumeMessageConcurrentlyService");
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/impl/consumer/ConsumeMessageOrderlyService");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> paramList = new ArrayList<String>();
        paramList.add("java.util.List");
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.ProcessQueue");
        paramList.add("com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageQueue");
        // boolean.class.getName() yields "boolean", so a primitive parameter is named by its
        // keyword, not by a wrapper class.
        paramList.add(boolean.class.getName());
        TransformerMethod transformerMethod =
                new TransformerMethod("submitConsumeRequest", paramList, "com.rendarel.apm.plugin.rocketmq.consumer"
                        + ".interceptor.SubmitConsumeRequestInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // Arrays.asList gives a fixed-size list. The names are plain strings, so the compiler does
        // not check them against the target classes.
        return Arrays.asList("defaultMQPushConsumerImpl", "consumeRequestQueue", "consumeExecutor", "consumerGroup");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RocketMqConsumer");
    }
}
