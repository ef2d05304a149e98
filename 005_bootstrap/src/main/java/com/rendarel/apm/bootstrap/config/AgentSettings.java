/*
 * Looks each key up first among JVM system properties and then in the loaded Properties, trimming
 * the result. The typed getters return their default when a value is missing, empty after
 * trimming, or cannot be parsed, except that getBoolean turns any non-empty text other than "true"
 * (case ignored) into false. collectorParameters gathers one collector's settings from both
 * sources and strips the prefix.
 */
package com.rendarel.apm.bootstrap.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The agent's settings: apm.properties beside the agent jar, overridden by -D system properties of
 * the same names. Collector parameters are the keys collector.&lt;name&gt;.&lt;key&gt;.
 */
public class AgentSettings {

    /**
     * Volatile so a Properties object swapped in by setProperties is seen by all threads;
     * setProperties replaces the whole object and never merges.
     */
    private static volatile Properties properties = new Properties();

    public static void setProperties(Properties props) {
        properties = props == null ? new Properties() : props;
    }

    public static String get(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        // Trimming makes a whitespace-only value empty, which the typed getters then treat as
        // unset.
        return value == null ? null : value.trim();
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            // Text such as "1.5" or "2147483648" fails to parse and yields the default rather than
            // an error.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // "yes" or "1" gives false here, not the default; only empty or missing text gives the
        // default.
        return Boolean.parseBoolean(value);
    }

    /**
     * Every collector.&lt;collectorName&gt;.&lt;key&gt; setting, keyed by &lt;key&gt;; never null.
     */
    public static Map<String, String> collectorParameters(String collectorName) {
        Map<String, String> result = new HashMap<String, String>();
        String prefix = "collector." + collectorName + ".";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // For the collector name demo, the key collector.demo.limit is stored as limit
                // with its trimmed value.
                result.put(key.substring(prefix.length()), properties.getProperty(key).trim());
            }
        }
        // System properties are read after the file's properties, so a -D setting of the same name
        // replaces the file's value in the result.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), System.getProperty(key).trim());
            }
        }
        return result;
    }
}
