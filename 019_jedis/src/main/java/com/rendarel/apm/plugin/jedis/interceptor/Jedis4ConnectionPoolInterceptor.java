/*
 * Registers each Jedis 4 ConnectionPool with JedisCollector once its constructor finishes.
 * Building the interceptor reads the Jedis jar version from the Jedis class's protection domain
 * and hands it to the collector. onFinally takes the HostAndPort argument, registers the pool
 * under its string form and stores that string as the instance's attribute. onStart and onError do
 * nothing.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

public class Jedis4ConnectionPoolInterceptor implements Interceptor {

    private static final Logger LOGGER = LogFactory.getLogger();

    public Jedis4ConnectionPoolInterceptor() {

        Class clazz = Jedis.class;

        // The version is read once for each interceptor instance, not once for each pool.
        String version = Util.getJarVersionFromProtectionDomain(clazz.getProtectionDomain());
        JedisCollector.setJedisVersion(version);

    }

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        if (!(object instanceof TransformAccess))
            return;
        TransformAccess transformAccess = (TransformAccess) object;
        // A stored attribute marks the pool as registered, so later calls for the same object
        // return here and the pool is registered only once.
        if (null != transformAccess.getLopsAttribute())
            return;

            String hostPort = null;
            // Only a HostAndPort first argument gives an address; other constructors leave
            // hostPort null, the blank check below skips them, and no attribute is set.
            if (null != args && args.length > 0 && args[0] instanceof HostAndPort) {
                hostPort = ((HostAndPort) args[0]).toString();
            }

            if (!StringUtils.isBlank(hostPort)) {
                // The pool object itself is registered, so it must be a GenericObjectPool;
                // otherwise only its class name is logged and the attribute stays unset.
                if (object instanceof GenericObjectPool) {

                    JedisCollector.getInstance().onJedisPoolCreated(hostPort, (GenericObjectPool) object);

                    transformAccess.setLopsAttribute(hostPort);
                } else {
                    LOGGER.info(
                            "Jedis4ConnectionPoolInterceptor onFinally failed object class : " + object.getClass().getName());
                }
            }

    }
}
