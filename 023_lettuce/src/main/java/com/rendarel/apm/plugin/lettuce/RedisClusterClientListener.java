/*
 * Selects RedisClusterClient and attaches ConstructorInterceptor to its constructor, and
 * InitializePartitionsInterceptor to both initializePartitions and reloadPartitions. The
 * partitions field is declared by name through getFields, and the Lettuce and Redis tags are
 * added.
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
public class RedisClusterClientListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/cluster/RedisClusterClient");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // This is the same constructor entry as in RedisClientListener: a null parameter list and
        // true as the last argument.
        TransformerMethod constructorMethod =
                new TransformerMethod("constructor", null,
                        "com.rendarel.apm.plugin.lettuce.interceptor.ConstructorInterceptor", true);
        list.add(constructorMethod);

        // Both partition methods pass null in place of a type list and false as the last argument.
        TransformerMethod initializePartitionsMethod =
                new TransformerMethod("initializePartitions", null,
                        "com.rendarel.apm.plugin.lettuce.interceptor.InitializePartitionsInterceptor", false);
        list.add(initializePartitionsMethod);

        // Reuses InitializePartitionsInterceptor, so reloading partitions goes through the same
        // interceptor class as the first initialization.
        TransformerMethod reloadPartitionsMethod =
                new TransformerMethod("reloadPartitions", null,
                        "com.rendarel.apm.plugin.lettuce.interceptor.InitializePartitionsInterceptor", false);
        list.add(reloadPartitionsMethod);

        return list;
    }

    public List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        // A single field name, partitions, which both partition interceptors are registered
        // alongside.
        Collections.addAll(fields, new String[]{"partitions"});

        return fields;
    }

    @Override
    public void addTag()
    {
        // 设置标签
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
