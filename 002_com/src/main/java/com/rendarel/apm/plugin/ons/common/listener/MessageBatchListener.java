/*
 * Exposes the messages field of MessageBatch to the agent without intercepting any of its methods.
 */
package com.rendarel.apm.plugin.ons.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 批量消息发送API
 *
 */
public class MessageBatchListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/common/message/MessageBatch");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // An empty list means no method of MessageBatch gets an interceptor; the class is listed
        // only for its field.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("messages");
    }

}
