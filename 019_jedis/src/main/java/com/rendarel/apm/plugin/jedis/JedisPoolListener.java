/*
 * Hooks the JedisPool constructors with JedisPoolConstructorInterceptor and names the pool's
 * internalPool field through getFields. hasAttribute returns true, as in the other Jedis
 * listeners, and tags are added as Jedis and Redis.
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

public class JedisPoolListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/JedisPool");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> paramList = null;
        TransformerMethod method = new TransformerMethod("constructor", paramList,
                "com.rendarel.apm.plugin.jedis.interceptor.JedisPoolConstructorInterceptor", true);
        list.add(method);

        return list;
    }

    @Override
    public List<String> getFields() {
        List<String> list = new ArrayList<String>();
        // internalPool is the only field listed; Collections.addAll fills a new mutable ArrayList
        // on each call, so every caller gets its own list.
        Collections.addAll(list,"internalPool");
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
