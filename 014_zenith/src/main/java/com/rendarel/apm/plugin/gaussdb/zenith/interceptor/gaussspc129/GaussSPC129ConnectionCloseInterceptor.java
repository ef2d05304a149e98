/*
 * Before an instrumented Jdbc4Connection closes, tells GaussDbCollector that the connection with
 * the stored id is destroyed. onError and onFinally do nothing.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussspc129;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import org.postgresql.jdbc4.Jdbc4Connection;

public class GaussSPC129ConnectionCloseInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // Only instrumented connections carry an id. The isClosed check means closing an
            // already closed connection reports nothing, and a null id is skipped.
            if (object instanceof TransformAccess) {
                Jdbc4Connection connection = (Jdbc4Connection) object;
                if (!connection.isClosed()) {
                    Integer id = (Integer) ((TransformAccess) object).getLopsAttribute();
                    if (id != null) {
                        GaussDbCollector.onConnectionDestroyed(id);
                    }
                }
            }
        } catch (Exception pgConnCloseException) {
            // Failures such as a ClassCastException are logged at INFO, so the real close still
            // runs.
            LogFactory.getLogger().log(Level.INFO, "", pgConnCloseException);
        }
        return new Object[] {};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable ex, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

    }

}
