/*
 * Covers Jedis sentinel setups by hooking both JedisSentinelPool and SentineledConnectionProvider.
 * A call to initPool or initMaster that takes a HostAndPort argument reaches
 * SentinelInitPoolInterceptor, whichever class is loaded. getFields names the pool-holding field
 * of each class, and tags are added as Jedis and Redis.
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

public class JedisSentinelPoolListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/JedisSentinelPool");
        set.add("redis/clients/jedis/providers/SentineledConnectionProvider");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<String> paramList = new ArrayList<String>();
        // Each hook gets its own parameter list holding the single HostAndPort type; initPool and
        // initMaster point to the same interceptor, so the HostAndPort argument is handled alike
        // for both classes.
        paramList.add("redis.clients.jedis.HostAndPort");

        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        TransformerMethod method = new TransformerMethod("initPool", paramList,
                "com.rendarel.apm.plugin.jedis.interceptor.SentinelInitPoolInterceptor", false);
        list.add(method);

        List<String> paramList1 = new ArrayList<String>();
        paramList1.add("redis.clients.jedis.HostAndPort");
        TransformerMethod method1 = new TransformerMethod("initMaster", paramList1,
                "com.rendarel.apm.plugin.jedis.interceptor.SentinelInitPoolInterceptor", false);
        list.add(method1);

        return list;
    }
    @Override
    public void addTag() {
        CollectorManager.addTag("Jedis");
        CollectorManager.addTag("Redis");
    }
    @Override
    public List<String> getFields() {
        List<String> list = new ArrayList<String>();
        // JedisSentinelPool (Jedis 3) holds "internalPool"; the Jedis 4 provider holds "pool".
        Collections.addAll(list,"internalPool","pool");
        return list;
    }
}
