package com.rendarel.apm.bootstrap.collector.api;

import java.util.List;
import java.util.Map;

/**
 * One model of a collector: named data that is harvested on an interval.
 */
public abstract class AbstractAggregator {

    protected volatile boolean isEnable = true;

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        this.isEnable = enable;
    }

    public abstract String getName();

    /**
     * The rows of the period just ended (null or empty for none).
     */
    public abstract List<MonitorDataRow> harvest();

    /**
     * Called with what harvest returned; extra row lists to report, by name (null for none).
     */
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    public abstract MonitorDataRow getStatus(Map<String, String> primaryKey);

    public abstract List<MonitorDataRow> getAllStatus();

    public void clear() {
    }

    public void parseParameters(Map<String, String> parameters) {
    }
}
