/*
 * Gives each BinaryJedis instance a connection id after its constructor completes. Host and port
 * are read from its client and registered through JedisCollector.registerConnectionResource, and
 * the returned id is stored as the instance's attribute. An existing non-empty attribute is left
 * alone, so the id is set once.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import redis.clients.jedis.BinaryJedis;

public class JedisConstructorInterceptor implements Interceptor {
    @SuppressWarnings("unchecked")
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (object instanceof TransformAccess) {
            try {
                TransformAccess transformAccess = (TransformAccess) object;
                Object connectionIdObject = transformAccess.getLopsAttribute();
                // A null or empty attribute means the instance is not yet registered. The cast
                // below fails for other types; the Throwable catch logs that failure and leaves
                // the attribute unset.
                if (null == connectionIdObject || connectionIdObject.toString().length() <= 0) {
                    BinaryJedis binaryJedis = (BinaryJedis) object;
                    // The port is passed as a decimal string; with port separation off, the stored
                    // id is the host alone.
                    transformAccess.setLopsAttribute(JedisCollector.registerConnectionResource(binaryJedis.getClient()
                            .getHost(), Integer.toString(binaryJedis.getClient().getPort())));
                }
            } catch (Throwable e) {
                LogFactory.getLogger().log(Level.SEVERE, "JedisConstructorInterceptor onFinally failed", e);
            }
        }
    }
}
