/*
 * Tells the agent to instrument ClientConfig. Its no-argument changeInstanceNameToPID and
 * buildMQClientId methods get interceptors, its instanceName field is exposed, and it carries a
 * per-object attribute map.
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
 * 改变com.aliyun.openservices.shade.com.alibaba.rocketmq.client.ClientConfig.instanceName原始值，记录buildMQClientId生成的CID（包括PID或实例名映射关系）
 *
 */
public class ClientConfigListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // Classes to instrument use the slash-separated internal form, while interceptor classes
        // are given as dotted names.
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/client/ClientConfig");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        // The interceptor for changeInstanceNameToPID comes from the shared rocketmq package, not
        // the ons one.
        TransformerMethod changeInstanceNameToPID = new TransformerMethod("changeInstanceNameToPID", Collections.<String>emptyList(), "com.rendarel.apm.plugin.rocketmq.common.interceptor.ChangeInstanceNameToPIDInterceptor");
        methods.add(changeInstanceNameToPID);

        TransformerMethod buildMQClientId = new TransformerMethod("buildMQClientId", Collections.<String>emptyList(), "com.rendarel.apm.plugin.ons.common.interceptor.BuildMQClientIdInterceptor");
        methods.add(buildMQClientId);

        return methods;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("instanceName");
    }

    @Override
    public boolean hasAttribute() {
        // BuildMQClientIdInterceptor reads "isDefaultInstanceName" from this object's attribute
        // map and writes "reformattedClientId" to it.
        return true;
    }
}
