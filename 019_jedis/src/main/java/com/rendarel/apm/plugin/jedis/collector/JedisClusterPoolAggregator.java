package com.rendarel.apm.plugin.jedis.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Pool gauges per "host:port", read from the pool at harvest. A key may be registered again (a
 * constructor chain exits more than once) and with a null pool (the sentinel path when no pool was
 * found); a null never replaces a known pool, and keys without an open pool give no row.
 */
public class JedisClusterPoolAggregator extends AbstractAggregator {

    private static final String HOST_AND_PORT = "hostAndPort";

    private final Map<String, GenericObjectPool> pools = new LinkedHashMap<String, GenericObjectPool>();

    public synchronized void register(String hostAndPort, GenericObjectPool pool) {
        if (pool != null || !pools.containsKey(hostAndPort)) {
            pools.put(hostAndPort, pool);
        }
    }

    private static MonitorDataRow buildRow(String hostAndPort, GenericObjectPool pool) {
        if (pool == null || pool.isClosed()) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put(HOST_AND_PORT, hostAndPort);
        row.put("active", pool.getNumActive());
        row.put("idle", pool.getNumIdle());
        row.put("waiters", pool.getNumWaiters());
        row.put("maxTotal", pool.getMaxTotal());
        row.put("maxIdle", pool.getMaxIdle());
        row.put("minIdle", pool.getMinIdle());
        row.put("created", pool.getCreatedCount());
        row.put("destroyed", pool.getDestroyedCount());
        row.put("borrowed", pool.getBorrowedCount());
        return row;
    }

    @Override
    public String getName() {
        return "jedisPool";
    }

    @Override
    public List<MonitorDataRow> harvest() {
        return getAllStatus();
    }

    @Override
    public synchronized MonitorDataRow getStatus(Map<String, String> primaryKey) {
        String key = primaryKey == null ? null : primaryKey.get(HOST_AND_PORT);
        return key == null ? null : buildRow(key, pools.get(key));
    }

    @Override
    public synchronized List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        for (Map.Entry<String, GenericObjectPool> entry : pools.entrySet()) {
            MonitorDataRow row = buildRow(entry.getKey(), entry.getValue());
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public synchronized void clear() {
        pools.clear();
    }
}
