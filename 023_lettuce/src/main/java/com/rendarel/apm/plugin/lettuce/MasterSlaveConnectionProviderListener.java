/*
 * Selects MasterSlaveConnectionProvider, attaches SetKnownNodesInterceptor to setKnownNodes, which
 * takes a single Collection, and declares the knownNodes field by name through getFields. Both the
 * interceptor and the field name concern the provider's known nodes. The Lettuce and Redis tags
 * are added as in the other listeners.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ConditionOnVersion(versions = ">=5.x.x")
public class MasterSlaveConnectionProviderListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/masterslave/MasterSlaveConnectionProvider");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> paramList = new ArrayList<String>();
        // The parameter is named as the raw Collection type with no element type, because generics
        // are erased in method signatures.
        paramList.add("java.util.Collection");
        TransformerMethod setKnownNodesCommandMethod = new TransformerMethod("setKnownNodes",
                paramList, "com.rendarel.apm.plugin.lettuce.interceptor.SetKnownNodesInterceptor", false);
        list.add(setKnownNodesCommandMethod);

        return list;
    }

    @Override
    public List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        // One field name, knownNodes. A new list is built on each call.
        Collections.addAll(fields, new String[]{"knownNodes"});

        return fields;
    }

    public void addTag() {
        // 设置标签
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
