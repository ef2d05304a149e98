/*
 * Holds request sampling settings. The slow-request threshold is read from AgentSettings on every
 * call, with a default of 2000 ms. The three trace-count getters return fixed shared Stats
 * constants and do not read settings. The global rate and the strategy live in volatile statics
 * that their setters replace.
 */
package com.rendarel.apm.bootstrap.config;

import com.rendarel.apm.bootstrap.sample.SamplingStrategy;

/**
 * Request sampling settings: the slow-request threshold (ms), trace-count limits, the global
 * sampling rate (percent) and the strategy.
 */
public class ConfigManager {

    /**
     * A percent value, 100 by default; setGlobalSamplingRate stores whatever it is given, without
     * bounds.
     */
    private static volatile int globalSamplingRate = 100;

    private static volatile SamplingStrategy samplingStrategy = SamplingStrategy.INTELLIGENT;

    public static int getSlowRequestThreshold() {
        return AgentSettings.getInt("apm.slowRequestThreshold", 2000);
    }

    /**
     * The same shared instance is returned on each call, so every caller sees one object.
     */
    public static Stats getSlowRequestTraceCountStats() {
        return Stats.SLOW_DEFAULT;
    }

    public static Stats getErrorRequestTraceCounStats() {
        return Stats.ERROR_DEFAULT;
    }

    public static Stats getRequestTranceCountStats() {
        return Stats.NORMAL_DEFAULT;
    }

    public static int getGlobalSamplingRate() {
        return globalSamplingRate;
    }

    public static void setGlobalSamplingRate(int rate) {
        globalSamplingRate = rate;
    }

    public static void setSamplingStrategy(SamplingStrategy strategy) {
        samplingStrategy = strategy;
    }
}
