/*
 * Reads connection-pool statistics for one route and records them as a single tag on a span event.
 * The instrumented task exposes its route through slot 1 and its connection manager through slot 2
 * of getLopsFileds(). The tag name tells whether the snapshot was taken before or after the call.
 */
package com.rendarel.apm.plugin.httpasyncclient;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

public final class PoolInfoUtils {

    /**
     * add route pool info to span event
     * 
     * @param spanEvent span event
     * @param reactorWorkerTask instrumented object holding the route and the connection manager
     * @param isBeforeCall get pool info before call
     */
    public static void addRoutePoolInfo2Tag(SpanEvent spanEvent, Object reactorWorkerTask,
            boolean isBeforeCall) {
        // The route is read through the reference at this moment, so the stats describe whichever
        // route is set now.
        AtomicReference<HttpRoute> httpRouteRef = (AtomicReference<HttpRoute>) ((AttributeAccess) reactorWorkerTask)
                .getLopsFileds()[1];
        HttpRoute httpRoute = httpRouteRef.get();
        PoolingNHttpClientConnectionManager poolingHttpClientConnectionManager = (PoolingNHttpClientConnectionManager) ((AttributeAccess) reactorWorkerTask)
                .getLopsFileds()[2];
        // These stats cover one route, not the pool-wide total that NioConnectionPoolAggregator
        // reports.
        PoolStats stats = poolingHttpClientConnectionManager.getStats(httpRoute);
        int leaseConnection = stats.getLeased();
        int availableConnection = stats.getAvailable();
        int pendingRequests = stats.getPending();
        int maxAllowedConnection = stats.getMax();

        // Builds four lines, for example "Leased Connections: 2\nAvailable Connections: 3\nPending
        // Requests: 0\nMax Allowed Connections: 10".
        String statsInfo = new StringBuilder().append(PoolContext.LEASED_CONNECTION).append(": ")
                .append(leaseConnection).append("\n").append(PoolContext.AVAILABLE_CONNECTION)
                .append(": ").append(availableConnection).append("\n")
                .append(PoolContext.PENDING_REQUESTS).append(": ").append(pendingRequests)
                .append("\n").append(PoolContext.MAX_ALLOWED_CONNECTION).append(": ")
                .append(maxAllowedConnection).toString();
        spanEvent.addTag(
                isBeforeCall ? PoolContext.POOL_INFO_BEFORE : PoolContext.POOL_INFO_AFTER,
                statsInfo);
    }
}
