/*
 * Registers the agent's hook on Dubbo 2.x's MonitorFilter. getClasses names the class by its
 * slash-separated internal name, while the parameter types in getTransformerMethod use dotted
 * names. The interceptor is named only by a class-name string, and addTag adds the Dubbo tag to
 * CollectorManager.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dubbo 2.x (com.alibaba) puts the monitor filter in every consumer and provider filter chain;
 * its invoke(Invoker, Invocation) is timed and traced.
 */
public class MonitorFilterListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Arrays.asList("com/alibaba/dubbo/monitor/support/MonitorFilter"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The parameter list pins the overload: only invoke taking an Invoker and then an
        // Invocation, in that order, is bound to MonitorFilterInvokeInterceptor.
        list.add(new TransformerMethod("invoke",
                Arrays.asList("com.alibaba.dubbo.rpc.Invoker", "com.alibaba.dubbo.rpc.Invocation"),
                "com.rendarel.apm.plugin.dubbo.senondversion.interceptor.MonitorFilterInvokeInterceptor"));
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Dubbo");
    }
}
