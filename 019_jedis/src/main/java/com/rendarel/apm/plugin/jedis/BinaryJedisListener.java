/*
 * Registers BinaryJedis for instrumentation. getClasses names the class by its slash-separated
 * internal name, and getTransformerMethod sends its constructors to JedisConstructorInterceptor.
 * hasAttribute asks for a per-instance attribute slot to hold what that interceptor stores, and
 * addTag records the Jedis and Redis tags with the collector.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks every BinaryJedis constructor (Jedis 3 and older) so that JedisConstructorInterceptor
 * keeps the connection id in the instance attribute.
 */
public class BinaryJedisListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("redis/clients/jedis/BinaryJedis");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // No parameter list is given, so no single constructor signature is named here; the final
        // true is passed through to TransformerMethod.
        TransformerMethod method = new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.jedis.interceptor.JedisConstructorInterceptor", true);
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
