package com.rendarel.apm.bootstrap.collector.api;

import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of aggregators. A collector adds its aggregators, then calls register() once;
 * CollectorManager then hands it its parameters and harvests it.
 */
public abstract class Collector {

    private final Map<String, AbstractAggregator> modelAggregatorMap =
            java.util.Collections.synchronizedMap(new LinkedHashMap<String, AbstractAggregator>());

    private volatile boolean enable = true;

    public void addModelAggregator(AbstractAggregator aggregator) {
        modelAggregatorMap.put(aggregator.getName(), aggregator);
    }

    public void register() {
        CollectorManager.register(this);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The aggregators by name.
     */
    public Map<String, AbstractAggregator> getModelAggregatorMap() {
        return modelAggregatorMap;
    }

    public abstract String getCollectorName();

    public abstract void parseParameter(Map<String, String> parameters);
}
