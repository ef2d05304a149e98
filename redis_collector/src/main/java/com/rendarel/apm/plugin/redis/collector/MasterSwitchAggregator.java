package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The current master nodes and how often they changed. The first set seen is no switch; each
 * later set that differs is one.
 */
public class MasterSwitchAggregator extends NonePrimaryKeyAggregator {

    private volatile List<String> masters;

    private volatile long lastSwitchTime;

    private final AtomicLong switchCount = new AtomicLong();

    public synchronized void clusterSwitch(List<String> masterNodes) {
        List<String> sorted = new ArrayList<String>(masterNodes);
        Collections.sort(sorted);
        if (sorted.equals(masters)) {
            return;
        }
        if (masters != null) {
            switchCount.incrementAndGet();
            lastSwitchTime = System.currentTimeMillis();
        }
        masters = sorted;
    }

    @Override
    public String getName() {
        return "masterSwitch";
    }

    /**
     * Null until a master set was reported.
     */
    @Override
    public MonitorDataRow constructItemRow() {
        List<String> current = masters;
        if (current == null) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("masters", String.join(",", current));
        row.put("switchCount", switchCount.get());
        row.put("lastSwitchTime", lastSwitchTime);
        return row;
    }
}
