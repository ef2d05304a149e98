/*
 * Hooks the constructors of both JedisCluster and BinaryJedisCluster so that
 * JedisClusterConstructorInterceptor switches the collector to cluster mode, whichever of the two
 * classes the application builds. It also tags the plugin as Jedis and Redis.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JedisClusterListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/JedisCluster");
        set.add("redis/clients/jedis/BinaryJedisCluster");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // No parameter types are listed for this constructor hook, and the interceptor ignores the
        // constructor's arguments.
        List<String> paramList = null;
        TransformerMethod method = new TransformerMethod("constructor", paramList,
                "com.rendarel.apm.plugin.jedis.interceptor.JedisClusterConstructorInterceptor", true);
        list.add(method);
        return list;
    }
    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Jedis");
        CollectorManager.addTag("Redis");
    }
}
