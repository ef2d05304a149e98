/*
 * Sets the shared Jedis collector to cluster mode as a JedisCluster or BinaryJedisCluster
 * constructor starts; it reads no arguments and does no error or finally work.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

public class JedisClusterConstructorInterceptor implements Interceptor {

    private JedisCollector jedisCollector = JedisCollector.getInstance();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // Runs on each constructor entry; repeated calls just set the same mode again.
        jedisCollector.mode("cluster");
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

    }
}
