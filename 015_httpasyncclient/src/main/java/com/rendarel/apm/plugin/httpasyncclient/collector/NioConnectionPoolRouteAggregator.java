/*
 * Reports connection-pool stats by route for each registered async connection manager, one row per
 * route keyed by pool id and route text. Rows are rebuilt from the live managers on each call.
 * harvest and getAllStatus return the same list, and getStatus searches it for one pool and route.
 */
package com.rendarel.apm.plugin.httpasyncclient.collector;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.PoolObjectHolder;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;

public class NioConnectionPoolRouteAggregator extends AbstractAggregator {

    private static final String POOL_ID = "poolId";

    private static final String LEASED = "leased";

    private static final String PENDING = "pending";

    private static final String AVAILABLE = "available";

    private static final String MAX = "max";

    private static final String ROUTE = "route";

    
    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> nioResult = new ArrayList<MonitorDataRow>();
        CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
        for (Object object : poolList) {
            nioResult.addAll(buildRows(object));
        }
        return nioResult;
    }

    /**
     * Non-matching objects and managers without a "poolId" attribute give an empty list rather
     * than null, so callers can addAll without checks. A pool with id 3 and two routes yields two
     * rows, both with poolId "3".
     */
    private List<MonitorDataRow> buildRows(Object obj) {
        List<MonitorDataRow> list = new ArrayList<MonitorDataRow>();
        if (obj instanceof PoolingNHttpClientConnectionManager && obj instanceof TransformAccess) {
            Integer poolIdP = (Integer) TransformAccessUtils.getFromLopsAttributeMap(obj, POOL_ID);
            if (poolIdP == null) {
                return list;
            } else {
                PoolingNHttpClientConnectionManager npm = (PoolingNHttpClientConnectionManager) obj;
                // These are the routes the manager knows right now; a pool with no routes adds no
                // rows.
                Set<HttpRoute> httpRoutes = npm.getRoutes();
                for (HttpRoute httpRoute : httpRoutes) {
                    MonitorDataRow nioRow = new MonitorDataRow();
                    nioRow.put(POOL_ID, String.valueOf(poolIdP));
                    nioRow.put(ROUTE, httpRoute.toString());

                    // Each value comes from its own getStats call, so the four numbers are
                    // separate readings taken one after another.
                    nioRow.put(LEASED, npm.getStats(httpRoute).getLeased());
                    nioRow.put(PENDING, npm.getStats(httpRoute).getPending());
                    nioRow.put(AVAILABLE, npm.getStats(httpRoute).getAvailable());
                    nioRow.put(MAX, npm.getStats(httpRoute).getMax());
                    list.add(nioRow);
                }
            }
            return list;
        }
        return list;

    }

    @Override
    public String getName() {
        return "connectionPoolRoute";
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKey) {
        String nioPoolId = primaryKey.get(POOL_ID);
        String nioRoute = primaryKey.get(ROUTE);
        // Both pool id and route must be given, and the route must match the HttpRoute toString
        // text stored in the row.
        if (nioPoolId == null || nioRoute == null) {
            return null;
        }
        CopyOnWriteArrayList<Object> nioPoolList = PoolObjectHolder.getPoolList();
        // Rows for every route of each pool are built until a match is found, so lookup cost grows
        // with pools times routes.
        for (Object object : nioPoolList) {
            List<MonitorDataRow> rows = buildRows(object);
            for (MonitorDataRow nioRow : rows) {
                if (nioPoolId.equals(nioRow.get(POOL_ID)) && nioRoute.equals(nioRow.get(ROUTE))) {
                    return nioRow;
                }
            }
        }
        return null;
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> nioResult = new ArrayList<MonitorDataRow>();
        CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
        for (Object object : poolList) {
            nioResult.addAll(buildRows(object));
        }
        return nioResult;
    }

}
