/*
 * Declares one shaded RocketMQ client class, ConsumeMessageContext, as a target for the
 * NamedListener base, with no methods to intercept. It returns true from hasAttribute, leaves
 * getFields to the base class and adds the RocketMqConsumer tag.
 */
package com.rendarel.apm.plugin.ons.consumer.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumeMessageContextListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/hook/ConsumeMessageContext");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // An immutable empty list, so no method of ConsumeMessageContext gets an interceptor
        // entry.
        return Collections.emptyList();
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
