package com.rendarel.apm.bootstrap.collector.api;

/**
 * A value kept per key by an aggregator. harvest gives what to report for the period (null for
 * nothing); by default the current status.
 */
public interface StatsBase {

    MonitorDataRow getStatus();

    default MonitorDataRow harvest() {
        return getStatus();
    }

    default MonitorDataRow harvest(int[] ranges) {
        return harvest();
    }
}
