package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

/**
 * ClientConfig.changeInstanceNameToPID(): before the client replaces a default instance name,
 * notes on the config (isDefaultInstanceName) that the name was the default one; read when the
 * client id is built. Field 0 is instanceName.
 */
public class ChangeInstanceNameToPIDInterceptor implements Interceptor {

    private static final String DEFAULT_INSTANCE_NAME = "DEFAULT";

    @Override
    public Object[] onStart(Object obj, Object[] params, String className, String methodName) {
        try {
            if (obj instanceof AttributeAccess
                    && DEFAULT_INSTANCE_NAME.equals(((AttributeAccess) obj).getLopsFileds()[0])) {
                TransformAccessUtils.saveToLopsAttributeMap(obj, "isDefaultInstanceName", Boolean.TRUE);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] params, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object obj, Object[] params, Object ret, String className, String methodName) {
    }
}
