/*
 * Declares, for Redisson versions matched by "3.x.x", that the send method of
 * org/redisson/client/RedisConnection is handled by RedissonConnectionInterceptor, and registers
 * the Redisson and Redis tags with CollectorManager.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ConditionOnVersion(versions = {"3.x.x"})
public class RedissonConnectionListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class name is given in slash-separated internal form, not dotted.
        set.add("org/redisson/client/RedisConnection");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // Only send is targeted, and the interceptor is referenced by its fully qualified class
        // name as a string.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("send", null,
                "com.rendarel.apm.plugin.redisson.interceptor.RedissonConnectionInterceptor", false);
        list.add(writeSingleCommandMethod);

        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Redisson");
        CollectorManager.addTag("Redis");
    }

}
