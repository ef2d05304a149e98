package com.rendarel.apm.plugin.redis.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * RedisCollector's counting rules: hits and misses only for hit commands, errors on both paths,
 * and what a harvest hands on.
 */
class RedisCollectorTest {

    private static Map<String, MonitorDataRow> harvest() {
        List<MonitorDataRow> rows = RedisCollector.getInstance().getModelAggregatorMap().get("redisDetail").harvest();
        Map<String, MonitorDataRow> byKey = new HashMap<String, MonitorDataRow>();
        for (MonitorDataRow row : rows) {
            byKey.put(row.get("host") + " " + row.get("command"), row);
        }
        return byKey;
    }

    @Test
    void countsHitsMissesAndErrorsPerHostAndCommand() {
        harvest();
        // sync path: a hit, a miss, a command that is no hit command, a failure
        RedisCollector.onStart("get", "10.0.0.1:6379");
        RedisCollector.onFinally(false, true, 0, "t1", true);
        RedisCollector.onStart("get", "10.0.0.1:6380");
        RedisCollector.onFinally(false, false, 0, "t2", true);
        RedisCollector.onStart("set", "10.0.0.1:6379");
        RedisCollector.onFinally(false, 0, "t3");
        RedisCollector.onStart("set", "10.0.0.1:6379");
        RedisCollector.onThrowable(new IllegalStateException(), "t4");
        RedisCollector.onFinally(false, 0, "t4");
        // an error with no command started on this thread is not counted
        RedisCollector.onThrowable(new IllegalStateException(), "t5");
        // async path: a miss and a failure
        RedisCollector.onFinallyAsync("get", "10.0.0.2:6379", System.nanoTime(), false, false, 0, "t6", true);
        RedisCollector.onThrowableAsync("get", "10.0.0.2:6379", new IllegalStateException(), "t7");

        Map<String, MonitorDataRow> rows = harvest();
        // ports are not told apart by default
        MonitorDataRow get = rows.get("10.0.0.1 get");
        assertEquals(2L, get.get("invokeCount"));
        assertEquals(1L, get.get("hitCount"));
        assertEquals(1L, get.get("missCount"));
        assertEquals(0L, get.get("errorCount"));
        MonitorDataRow set = rows.get("10.0.0.1 set");
        assertEquals(2L, set.get("invokeCount"));
        assertEquals(0L, set.get("hitCount"));
        assertEquals(0L, set.get("missCount"));
        assertEquals(1L, set.get("errorCount"));
        assertEquals("t4", set.get("errorTraceId"));
        MonitorDataRow async = rows.get("10.0.0.2 get");
        assertEquals(2L, async.get("invokeCount"));
        assertEquals(1L, async.get("missCount"));
        assertEquals(1L, async.get("errorCount"));
        assertEquals(3, rows.size());

        // the next harvest hands on only what came after this one
        assertNull(harvest().get("10.0.0.1 get"));
    }
}
