/*
 * Sends both discoverClusterNodesAndSlots and renewClusterSlots on JedisClusterInfoCache through
 * RenewClusterSlotsInterceptor, which is the path by which cluster topology refreshes reach the
 * agent. hasAttribute asks for a per-instance attribute, and getFields lists the cache's nodes and
 * slots fields for the framework. Tags are added as Jedis and Redis.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JedisClusterInfoCacheListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/JedisClusterInfoCache");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // Both hooks pass null for their parameter types and point to the same interceptor class,
        // so a full discovery and a slot renewal are handled by one piece of code.
        List<String> DiscoverList = null;
        TransformerMethod discoverMethod = new TransformerMethod("discoverClusterNodesAndSlots", DiscoverList,
                "com.rendarel.apm.plugin.jedis.interceptor.RenewClusterSlotsInterceptor", false);
        list.add(discoverMethod);

        List<String> paramList = null;
        TransformerMethod method = new TransformerMethod("renewClusterSlots", paramList,
                "com.rendarel.apm.plugin.jedis.interceptor.RenewClusterSlotsInterceptor", false);
        list.add(method);

        return list;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list,"nodes","slots");
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jedis");
        CollectorManager.addTag("Redis");
    }
}
