/*
 * Static getters that read AgentSettings on every call, so a changed system property takes effect
 * on the next read; the second argument of each read is the default. The sampling threshold alone
 * can also be overridden in memory.
 */
package com.rendarel.apm.bootstrap.config;

/**
 * Agent-wide switches read from the settings.
 */
public class AgentConfigManager {

    /**
     * Null until setMaxSamplingThresholdPerSecond is called; from then on the apm.maxSamplingThr
     * setting is no longer read, and nothing here sets it back to null.
     */
    private static volatile Integer maxSamplingThresholdPerSecond;

    public static boolean isApmOtelEnabled() {
        return AgentSettings.getBoolean("apm.otel.enabled", true);
    }

    public static boolean isCollectHttpClientBody() {
        return AgentSettings.getBoolean("apm.httpclient.body", false);
    }

    public static int getCollectBodyLength() {
        return AgentSettings.getInt("apm.httpclient.bodyLength", 1024);
    }

    public static boolean isFilterLogMessage() {
        return AgentSettings.getBoolean("apm.filterLogMessage", false);
    }

    public static boolean isTxEnable() {
        return AgentSettings.getBoolean("apm.tx.enabled", true);
    }

    /**
     * Most traces started per second; set by the Url collector's parameters, else apm.maxSamplingThr.
     */
    public static int getMaxSamplingThresholdPerSecond() {
        // Read once into a local so that the null check and the returned value see the same field
        // value.
        Integer value = maxSamplingThresholdPerSecond;
        return value != null ? value : AgentSettings.getInt("apm.maxSamplingThr", 100);
    }

    public static void setMaxSamplingThresholdPerSecond(int value) {
        maxSamplingThresholdPerSecond = value;
    }
}
