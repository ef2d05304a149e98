/*
 * Maps each PrimaryKey to one StatsBase value held in a ConcurrentHashMap and turns those values
 * into rows that carry the subclass's key column names. Recording code calls getValue to find or
 * make the value for a key. harvest asks every value for its period row using the current ranges,
 * while getStatus and getAllStatus ask for current status; all three stamp the key columns onto
 * each row through withKey. A separate per-thread context map can be read, handed to another
 * thread with getThreadLocalMap and setThreadLocalMap, and removed.
 */
package com.rendarel.apm.bootstrap.collector.api;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one value (StatsBase) per primary key, made on first use, and a per-thread context map.
 */
public abstract class AbstractPrimaryKeyValueAggregator<T extends StatsBase> extends AbstractAggregator {

    /**
     * Kept private and only copied out by getDefaultRanges, so no caller can change the shared
     * defaults.
     */
    private static final int[] DEFAULT_RANGES = { 10, 100, 500, 1000, 10000 };

    protected ConcurrentHashMap<PrimaryKey, T> valueStats = new ConcurrentHashMap<PrimaryKey, T>();

    /**
     * Volatile so a harvest on another thread sees the array most recently set; setRanges stores
     * the caller's array as given.
     */
    protected volatile int[] ranges = getDefaultRanges();

    private final ThreadLocal<Map<String, Object>> contextLocal = new ThreadLocal<Map<String, Object>>();

    /**
     * Time range bounds in ms.
     */
    public static int[] getDefaultRanges() {
        return DEFAULT_RANGES.clone();
    }

    /**
     * The value class needs a no-argument constructor, which may be private because newValue calls
     * setAccessible(true).
     */
    protected abstract Class<T> getValueType();

    /**
     * The names of the key columns, in key order.
     */
    protected abstract List<String> keyColumns();

    /**
     * The value for this key, made when absent.
     */
    public T getValue(PrimaryKey key) {
        T value = valueStats.get(key);
        if (value != null) {
            return value;
        }
        // Two threads can both miss and each make a value; putIfAbsent keeps only the first one
        // stored, so every caller ends up sharing one instance and the other is discarded.
        T created = newValue();
        if (created == null) {
            // Nothing is stored when creation fails, so the next call for this key tries again.
            return null;
        }
        T previous = valueStats.putIfAbsent(key, created);
        return previous != null ? previous : created;
    }

    public T getValue(String... keys) {
        // The strings must be given in keyColumns order, because withKey pairs them with the
        // columns by position.
        return getValue(new PrimaryKey(keys));
    }

    /**
     * The value for this key, or null; never makes one.
     */
    public T obtainValue(PrimaryKey key) {
        return valueStats.get(key);
    }

    public void removeValue(PrimaryKey key) {
        valueStats.remove(key);
    }

    public void setRanges(int[] ranges) {
        this.ranges = ranges;
    }

    @Override
    public void clear() {
        valueStats.clear();
    }

    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        for (Map.Entry<PrimaryKey, T> entry : valueStats.entrySet()) {
            // Values stay in the map after harvest; only clear or removeValue drop keys, so every
            // key seen so far is asked on each harvest.
            MonitorDataRow row = entry.getValue().harvest(ranges);
            if (row != null) {
                rows.add(withKey(row, entry.getKey()));
            }
        }
        return rows;
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKey) {
        if (primaryKey == null) {
            return null;
        }
        List<String> columns = keyColumns();
        String[] keys = new String[columns.size()];
        for (int i = 0; i < keys.length; i++) {
            // A column missing from the map gives a null part: with columns [a, b] and the map
            // {a:"x"}, the key is ["x", null], which matches only a value stored under that exact
            // key.
            keys[i] = primaryKey.get(columns.get(i));
        }
        PrimaryKey pk = new PrimaryKey(keys);
        // obtainValue is used so that a status lookup never creates a value.
        T value = obtainValue(pk);
        if (value == null) {
            return null;
        }
        MonitorDataRow row = value.getStatus();
        return row == null ? null : withKey(row, pk);
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        for (Map.Entry<PrimaryKey, T> entry : valueStats.entrySet()) {
            MonitorDataRow row = entry.getValue().getStatus();
            if (row != null) {
                rows.add(withKey(row, entry.getKey()));
            }
        }
        return rows;
    }

    /**
     * This thread's context map, made when absent.
     */
    public Map<String, Object> getContextMap() {
        Map<String, Object> map = contextLocal.get();
        // Each thread gets its own HashMap, so the map needs no locking as long as it stays on
        // that thread.
        if (map == null) {
            map = new HashMap<String, Object>();
            contextLocal.set(map);
        }
        return map;
    }

    public Object getContextValue(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    /**
     * This thread's context map as it is (null when none), to hand it to another thread.
     */
    public Map<String, Object> getThreadLocalMap() {
        return contextLocal.get();
    }

    public void setThreadLocalMap(Map<String, Object> map) {
        if (map == null) {
            // Passing null drops this thread's map, so the next getContextMap starts an empty one.
            contextLocal.remove();
        } else {
            contextLocal.set(map);
        }
    }

    public void clearThreadLocal() {
        contextLocal.remove();
    }

    protected MonitorDataRow withKey(MonitorDataRow row, PrimaryKey key) {
        List<String> columns = keyColumns();
        // Stops at the shorter of columns and key parts: surplus key parts are not written and
        // surplus columns are left unset; a column name already in the row is overwritten by the
        // key part.
        for (int i = 0; i < columns.size() && i < key.size(); i++) {
            row.put(columns.get(i), key.get(i));
        }
        return row;
    }

    private T newValue() {
        try {
            Constructor<T> ctor = getValueType().getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Throwable e) {
            LogFactory.getLogger().log(Level.SEVERE, "cannot make " + getValueType() + " for " + getName(), e);
            return null;
        }
    }
}
