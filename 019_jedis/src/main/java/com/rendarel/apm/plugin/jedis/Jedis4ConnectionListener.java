/*
 * Routes every command that a Jedis Connection executes to Jedis4ConnectionInterceptor. getClasses
 * names the target class in slash-separated internal form, and getTransformerMethod lists two
 * executeCommand hooks. addTag labels the plugin as Jedis and Redis with the collector manager.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Jedis4ConnectionListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/Connection");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // Parameter types are dotted class names, unlike the slash form in getClasses; the two
        // entries cover the CommandArguments and CommandObject overloads, and the interceptor
        // tells them apart by the runtime type of args[0].
        params.add("redis.clients.jedis.CommandArguments");

        TransformerMethod method = new TransformerMethod("executeCommand", params,
                "com.rendarel.apm.plugin.jedis.interceptor.Jedis4ConnectionInterceptor", false);
        list.add(method);

        List<String> params2 = new ArrayList<String>();
        params2.add("redis.clients.jedis.CommandObject");
        TransformerMethod method2 = new TransformerMethod("executeCommand", params2,
                "com.rendarel.apm.plugin.jedis.interceptor.Jedis4ConnectionInterceptor", false);
        list.add(method2);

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
