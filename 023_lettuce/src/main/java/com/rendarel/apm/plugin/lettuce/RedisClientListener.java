/*
 * Selects the RedisClient class, attaches ConstructorInterceptor to its constructor, and adds the
 * Lettuce and Redis tags.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件名：RedisClientListener.java
 *
 */
@ConditionOnVersion(versions = ">=5.x.x")
public class RedisClientListener extends NamedListener
{

    @Override
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/RedisClient");
        return set;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod()
    {
        // The constructor entry uses the name constructor, a null parameter list in place of a
        // list of types, and true as its last argument. These are the same settings
        // RedisClusterClientListener uses with the same ConstructorInterceptor.
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        //构造函数
        TransformerMethod constructorMethod =
            new TransformerMethod("constructor", null,
            		"com.rendarel.apm.plugin.lettuce.interceptor.ConstructorInterceptor", true);
        list.add(constructorMethod);

        return list;
    }

    @Override
    public void addTag()
    {
        // 设置标签
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
