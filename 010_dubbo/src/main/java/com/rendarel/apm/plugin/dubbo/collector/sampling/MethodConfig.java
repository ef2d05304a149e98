package com.rendarel.apm.plugin.dubbo.collector.sampling;

import com.rendarel.apm.bootstrap.sample.SampleConfig;

/**
 * Sampling settings of the Dubbo methods a MethodPattern selects (JSON: sampleType, percentage,
 * periodCount, slowRequestThreshold in ms; a missing threshold leaves the global one).
 */
public class MethodConfig extends SampleConfig {

    private Integer slowRequestThreshold;

    public Integer getSlowRequestThreshold() {
        return slowRequestThreshold;
    }

    public void setSlowRequestThreshold(Integer slowRequestThreshold) {
        this.slowRequestThreshold = slowRequestThreshold;
    }
}
