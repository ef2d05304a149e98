/*
 * Collects the master nodes from the client's partitions field after the hooked method returns and
 * passes them to LettuceCollector.onClusterSwitch, which ignores an empty list.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.lettuce.collector.LettuceCollector;

import io.lettuce.core.RedisURI;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.models.role.RedisInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * After RedisClusterClient loads or reloads its partitions (field 0), reports the master nodes
 * as "host:port".
 */
public class InitializePartitionsInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // Without attribute access the fields cannot be read, so nothing is reported.
        if (!(object instanceof AttributeAccess)) {
            return;
        }
        Object[] fields = ((AttributeAccess) object).getLopsFileds();
        // Also returns when the field is still null, since null is not an instance of Partitions.
        if (!(fields[0] instanceof Partitions)) {
            return;
        }
        List<String> masters = new ArrayList<String>();
        for (RedisClusterNode node : (Partitions) fields[0]) {
            RedisURI uri = node.getUri();
            // Nodes that are not masters or that have no URI are left out; a master with host a
            // and port 7000 becomes a:7000.
            if (node.getRole() == RedisInstance.Role.MASTER && uri != null) {
                masters.add(uri.getHost() + ":" + uri.getPort());
            }
        }
        // An empty list, for example when no master is known yet, keeps the previously reported
        // masters.
        LettuceCollector.getInstance().onClusterSwitch(masters);
    }
}
