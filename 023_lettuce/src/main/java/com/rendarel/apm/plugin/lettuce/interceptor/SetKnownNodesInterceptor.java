/*
 * After the hooked method returns, reads the known-node collection from field 0 and keeps the
 * masters as host:port strings. It then sets mode master_slave and reports those masters through
 * LettuceCollector.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.lettuce.collector.LettuceCollector;

import io.lettuce.core.RedisURI;
import io.lettuce.core.models.role.RedisInstance;
import io.lettuce.core.models.role.RedisNodeDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * After the master/slave provider learns its nodes (field 0), sets the mode to master_slave and
 * reports the master as "host:port".
 */
public class SetKnownNodesInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (!(object instanceof AttributeAccess)) {
            return;
        }
        Object[] fields = ((AttributeAccess) object).getLopsFileds();
        // A null field or one that is not a Collection ends the call without changing the mode.
        if (!(fields[0] instanceof Collection)) {
            return;
        }
        List<String> masters = new ArrayList<String>();
        for (Object node : (Collection) fields[0]) {
            // Elements of other types and nodes whose role is not master are skipped.
            if (node instanceof RedisNodeDescription
                    && ((RedisNodeDescription) node).getRole() == RedisInstance.Role.MASTER) {
                RedisURI uri = ((RedisNodeDescription) node).getUri();
                masters.add(uri.getHost() + ":" + uri.getPort());
            }
        }
        // The mode is set before the list is passed on, so it changes even when the list is empty
        // and onClusterSwitch drops it.
        LettuceCollector.getInstance().mode("master_slave").onClusterSwitch(masters);
    }
}
