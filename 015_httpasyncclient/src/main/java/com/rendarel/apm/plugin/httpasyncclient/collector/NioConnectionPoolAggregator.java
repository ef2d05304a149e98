/*
 * Reports whole-pool totals (leased, pending, available, max) for each registered async connection
 * manager in the shared pool list. Rows are built fresh on each call from the live managers, so
 * nothing accumulates between harvests. For that reason afterHarvest and clear have no work.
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
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

public class NioConnectionPoolAggregator extends AbstractAggregator {

    private static final String POOL_ID = "poolId";

    private static final String LEASED = "leased";

    private static final String PENDING = "pending";

    private static final String AVAILABLE = "available";

    private static final String MAX = "max";

    @Override
    public List<MonitorDataRow> harvest() {
        return getAllStatus();
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(
            List<MonitorDataRow> data) {
        // No follow-up rows are produced after a harvest.
        return null;
    }

    @Override
    public String getName() {
        return "connectionPool";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    @Override
    public void clear() {

    }

    /**
     * Only managers that are also instrumented and carry a "poolId" attribute yield a row. Any
     * other object, or a manager with no id yet, gives null, and callers skip it.
     */
    private MonitorDataRow buildRow(Object obj) {
        if (obj instanceof PoolingNHttpClientConnectionManager
                && obj instanceof TransformAccess) {
            MonitorDataRow row = new MonitorDataRow();
            Integer poolId =
                    (Integer) TransformAccessUtils.getFromLopsAttributeMap(obj,
                            POOL_ID);
            if (poolId == null) {
                return null;
            }
            PoolingNHttpClientConnectionManager npm =
                    (PoolingNHttpClientConnectionManager) obj;
            // Totals cover all routes of the pool.
            PoolStats nioPoolStats = npm.getTotalStats();
            // The id is stored as a String so getStatus can compare it with the String key it
            // receives; for example, attribute 7 becomes "7".
            row.put(POOL_ID, String.valueOf(poolId));
            row.put(LEASED, nioPoolStats.getLeased());
            row.put(PENDING, nioPoolStats.getPending());
            row.put(AVAILABLE, nioPoolStats.getAvailable());
            row.put(MAX, nioPoolStats.getMax());
            return row;
        } else {
            return null;
        }
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKey) {
        String nioKey = primaryKey.get(POOL_ID);
        if (nioKey == null) {
            return null;
        } else {
            CopyOnWriteArrayList<Object> nioPoolList =
                    PoolObjectHolder.getPoolList();
            MonitorDataRow nioRow = null;
            // Linear scan that builds a row for each pool until the id matches; if two pools share
            // an id, the first one wins.
            for (Object object : nioPoolList) {
                nioRow = buildRow(object);
                if (nioRow != null && nioKey.equals(nioRow.get(POOL_ID))) {
                    return nioRow;
                }
            }
        }
        return null;
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> nioResult = new ArrayList<MonitorDataRow>();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so pools added during the loop are
        // not seen and no ConcurrentModificationException occurs.
        CopyOnWriteArrayList<Object> nioPoolList =
                PoolObjectHolder.getPoolList();
        MonitorDataRow nioRow = null;
        for (Object object : nioPoolList) {
            nioRow = buildRow(object);
            if (nioRow != null) {
                nioResult.add(nioRow);
            }
        }
        return nioResult;
    }
}
