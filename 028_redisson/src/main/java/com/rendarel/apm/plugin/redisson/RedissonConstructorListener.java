/*
 * Registers the org.redisson.Redisson constructor that takes a Config for instrumentation by
 * RedissonConstructorInterceptor. When asked for tags, it adds both Redisson and Redis.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks the Redisson(Config) constructor so that RedissonConstructorInterceptor records the
 * version, the mode and the configured nodes.
 */
public class RedissonConstructorListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/redisson/Redisson");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // The parameter type is a dotted class name, unlike the slash form used for the target
        // class.
        params.add("org.redisson.config.Config");
        list.add(new TransformerMethod("constructor", params,
                "com.rendarel.apm.plugin.redisson.interceptor.RedissonConstructorInterceptor", true));
        return list;
    }

    @Override
    public void addTag() {
        // Both tags are added on every call, the generic Redis tag as well as the Redisson one.
        CollectorManager.addTag("Redisson");
        CollectorManager.addTag("Redis");
    }
}
