/*
 * Keeps the registered thread pools in one map and their types in another, both keyed by pool id.
 * Each harvest builds a row of the current gauges for every live pool, and removes terminated
 * pools from both maps as it goes. The gauges are read one at a time from a running pool, so the
 * values in one row may come from slightly different moments.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Gauges of the Dubbo thread pools registered with it, one row per pool at each harvest.
 */
public class DubboThreadPoolAggregator extends AbstractAggregator {

    private final Map<String, ThreadPoolExecutor> pools = new ConcurrentHashMap<String, ThreadPoolExecutor>();

    private final Map<String, String> poolTypes = new ConcurrentHashMap<String, String>();

    public void register(String poolId, ThreadPoolExecutor pool, String poolType) {
        // Calls without an id or a pool are ignored. Registering an id again replaces the earlier
        // pool.
        if (poolId == null || pool == null) {
            return;
        }
        pools.put(poolId, pool);
        // String.valueOf stores a null type as the text "null", so the type map never holds a
        // null.
        poolTypes.put(poolId, String.valueOf(poolType));
    }

    @Override
    public String getName() {
        return "threadPool";
    }

    @Override
    public List<MonitorDataRow> harvest() {
        // Gauges are reported as current values, not as changes since the previous harvest.
        return getAllStatus();
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKey) {
        // A missing map, a missing "poolId", or an unknown id gives null. Terminated pools are not
        // removed on this path.
        String poolId = primaryKey == null ? null : primaryKey.get("poolId");
        ThreadPoolExecutor pool = poolId == null ? null : pools.get(poolId);
        return pool == null ? null : buildRow(poolId, pool);
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        for (Map.Entry<String, ThreadPoolExecutor> entry : pools.entrySet()) {
            // The maps are ConcurrentHashMaps, so removing entries while iterating over them does
            // not throw.
            if (entry.getValue().isTerminated()) {
                pools.remove(entry.getKey());
                poolTypes.remove(entry.getKey());
                continue;
            }
            rows.add(buildRow(entry.getKey(), entry.getValue()));
        }
        return rows;
    }

    private MonitorDataRow buildRow(String poolId, ThreadPoolExecutor pool) {
        MonitorDataRow row = new MonitorDataRow();
        row.put("poolId", poolId);
        row.put("poolType", poolTypes.get(poolId));
        row.put("corePoolSize", pool.getCorePoolSize());
        row.put("maximumPoolSize", pool.getMaximumPoolSize());
        row.put("poolSize", pool.getPoolSize());
        row.put("activeCount", pool.getActiveCount());
        // Tasks waiting in the queue, which is separate from the active count.
        row.put("queueSize", pool.getQueue().size());
        row.put("completedTaskCount", pool.getCompletedTaskCount());
        return row;
    }
}
