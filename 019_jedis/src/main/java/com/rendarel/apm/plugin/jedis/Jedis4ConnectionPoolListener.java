/*
 * Hooks the constructors of the Jedis ConnectionPool class so that Jedis4ConnectionPoolInterceptor
 * can register each new pool with JedisCollector under its host and port. It also tags the plugin
 * as Jedis and Redis.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Jedis4ConnectionPoolListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/ConnectionPool");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // No parameter types are given for this constructor hook; the interceptor itself checks
        // whether args[0] is a HostAndPort, so it skips constructors without one.
        List<String> params = null;
        TransformerMethod method = new TransformerMethod("constructor", params,
                "com.rendarel.apm.plugin.jedis.interceptor.Jedis4ConnectionPoolInterceptor", true);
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
