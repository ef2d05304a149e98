/*
 * Runs after each Lettuce client constructor and stores the client library version and the
 * connection mode in LettuceCollector; nothing is done before the constructor or on its error.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.lettuce.collector.LettuceCollector;

import io.lettuce.core.RedisClient;

/**
 * After a RedisClient or RedisClusterClient constructor, records the Lettuce jar version and the
 * mode: cluster for the cluster client, else standalone.
 */
public class ConstructorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // A failure is logged here instead of escaping this method.
        try {
            // The version is read from the jar that holds RedisClient, so standalone and cluster
            // clients report the same one.
            LettuceCollector.setLettuceVersion(
                    Util.getJarVersionFromProtectionDomain(RedisClient.class.getProtectionDomain()));
            // Matched on the class name's suffix: RedisClusterClient gives cluster, and every
            // other class gives standalone.
            LettuceCollector.getInstance().mode(className.endsWith("RedisClusterClient") ? "cluster" : "standalone");
        } catch (Throwable e) {
            LogFactory.getLogger().log(Level.SEVERE, "ConstructorInterceptor onFinally failed", e);
        }
    }
}
