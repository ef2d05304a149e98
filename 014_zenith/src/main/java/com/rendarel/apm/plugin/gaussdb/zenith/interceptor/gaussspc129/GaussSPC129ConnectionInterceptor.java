/*
 * Registers each new Jdbc4Connection after its constructor finishes. The connection URL is
 * registered with Helper.CONNECTION_TARGET_MAP to get an integer id, which is stored on the
 * connection for the statement and close interceptors to read. The id is then reported to
 * GaussDbCollector as created.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussspc129;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import org.postgresql.jdbc4.Jdbc4Connection;

public class GaussSPC129ConnectionInterceptor implements Interceptor {

    /**
     * Each interceptor instance sets the driver version from the jar that holds Jdbc4Connection.
     */
    public GaussSPC129ConnectionInterceptor() {
        GaussDbCollector.setDriverVersion(
                Util.getJarVersionFromProtectionDomain(Jdbc4Connection.class.getProtectionDomain()));
    }

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[] {};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // Runs in onFinally, after the constructor call. The id is reported as created even when
        // the object cannot store it. Any exception is logged at INFO.
        try {
            Jdbc4Connection connection = (Jdbc4Connection) object;
            Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(connection.getURL());
            if (object instanceof TransformAccess) {
                ((TransformAccess) object).setLopsAttribute(id);
            }
            GaussDbCollector.onConnectionCreated(id);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.INFO, "", ex);
        }
    }

}
