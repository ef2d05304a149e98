package com.rendarel.apm.plugin.httpasyncclient;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;

/**
 * nio connection utils
 * 
 */
public final class HttpAsyncClientUtils {

    /**
     * check whether the connection manager is marked as used by es
     * 
     * @param reactorWorkerTask instrumented object holding the connection manager
     * @return true if the connection manager is marked as used by es
     */
    public static boolean isInEsBeforeCall(Object reactorWorkerTask) {
        // Objects without AttributeAccess count as not in es. Slot 2 of the instrumented fields
        // holds the connection manager.
        if (reactorWorkerTask instanceof AttributeAccess) {
            PoolingNHttpClientConnectionManager poolingNHttpClientConnectionManager = (PoolingNHttpClientConnectionManager) ((AttributeAccess) reactorWorkerTask)
                    .getLopsFileds()[2];
            Object isInES = TransformAccessUtils.getFromLopsAttributeMap(poolingNHttpClientConnectionManager, "isInEs");
            // Only an explicit Boolean.TRUE counts, so a missing or null attribute gives false.
            if (Boolean.TRUE.equals(isInES))
                return true;

        }
        return false;

    }

    /**
     * get es cluster nodes
     * 
     * @param reactorWorkerTask instrumented object holding the connection manager
     * @return es cluster nodes
     */
    public static String getEsClusterNodes(Object reactorWorkerTask) {
        // Returns null for objects without AttributeAccess, or when no "esClusterNodes" attribute
        // is set.
        if (reactorWorkerTask instanceof AttributeAccess) {
            PoolingNHttpClientConnectionManager poolingNHttpClientConnectionManager = (PoolingNHttpClientConnectionManager) ((AttributeAccess) reactorWorkerTask)
                    .getLopsFileds()[2];
            return (String) TransformAccessUtils.getFromLopsAttributeMap(poolingNHttpClientConnectionManager,
                    "esClusterNodes");

        }
        return null;

    }
}
