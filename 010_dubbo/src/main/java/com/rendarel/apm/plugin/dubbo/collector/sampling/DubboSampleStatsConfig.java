/*
 * Holds the sampling settings for Dubbo calls: per-method configurations matched by pattern, two
 * separate exclusion pattern lists, a slow-request threshold and three trace-count Stats. Setters
 * replace a whole list or map at once and fall back to defaults on null. Lookups scan the patterns
 * and take the first one whose matches accepts the group, service, version and method. The default
 * slow threshold is read from ConfigManager once, when the class is loaded.
 */
package com.rendarel.apm.plugin.dubbo.collector.sampling;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.config.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 采样统计配置
 *
 */
public class DubboSampleStatsConfig {
    private static final int SLOW_REQUEST_THRESHOLD_DEFAULT = ConfigManager.getSlowRequestThreshold();
    public Stats slowRequestTraceCountStats = ConfigManager.getSlowRequestTraceCountStats();
    public Stats errorRequestTraceCounStats = ConfigManager.getErrorRequestTraceCounStats();
    public Stats requestTraceCountStats = ConfigManager.getRequestTranceCountStats();
    /**
     * getMethodConfig returns this whenever no pattern matches. setDefaultSampleConfig swaps a
     * null argument for a fresh MethodConfig, so that setter never leaves it null.
     */
    public MethodConfig defaultSampleConfig = new MethodConfig();
    private int slowRequestThreshold = SLOW_REQUEST_THRESHOLD_DEFAULT;
    private List<MethodPattern> excludeMethodList = new ArrayList<>();
    private List<MethodPattern> excludeConsumerMethodList = new ArrayList<>();
    /**
     * This is a HashMap, so when several patterns match the same call, which MethodConfig
     * getMethodConfig returns depends on the map's unspecified iteration order.
     */
    private Map<MethodPattern, MethodConfig> methodMap = new HashMap<>();


    public MethodConfig getSampleConfig(String group, String service, String version, String method) {
        MethodConfig methodConfig = getMethodConfig(group, service, version, method);
        return methodConfig;
    }

    /**
     * Linear scan that stops at the first matching pattern; an empty list excludes nothing.
     */
    public boolean isExclude(String group, String service, String version, String method) {
        boolean exclude = Boolean.FALSE;
        for (MethodPattern pattern : excludeMethodList) {
            if (pattern.matches(group, service, version, method)) {
                exclude = Boolean.TRUE;
                break;
            }
        }
        return exclude;

    }

    /**
     * Same scan as isExclude but over the separately configured consumer list, so a pattern in one
     * list has no effect on the other.
     */
    public boolean isConsumerExclude(String group, String service, String version, String method) {
        boolean exclude = Boolean.FALSE;
        for (MethodPattern pattern : excludeConsumerMethodList) {
            if (pattern.matches(group, service, version, method)) {
                exclude = Boolean.TRUE;
                break;
            }
        }
        return exclude;

    }

    public int getSlowRequestThreshold(String group, String service, String version, String method) {
        MethodConfig methodConfig = getMethodConfig(group, service, version, method);
        // A matching MethodConfig without its own threshold still falls back to the class-level
        // value. For example, a match carrying 500 returns 500, while no match, or a match with a
        // null threshold, returns slowRequestThreshold.
        if (methodConfig != null && methodConfig.getSlowRequestThreshold() != null) {
            return methodConfig.getSlowRequestThreshold();
        } else {
            return slowRequestThreshold;
        }
    }

    private MethodConfig getMethodConfig(String group, String service, String version, String method) {
        MethodConfig methodConfig = defaultSampleConfig;
        Set<Map.Entry<MethodPattern, MethodConfig>> set = methodMap.entrySet();
        Iterator<Map.Entry<MethodPattern, MethodConfig>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<MethodPattern, MethodConfig> entry = it.next();
            if (entry.getKey().matches(group, service, version, method)) {
                methodConfig = entry.getValue();
                break;
            }
        }
        return methodConfig;
    }

    /**
     * Null resets to the ConfigManager value read at class load, not to any value set earlier.
     */
    public void setSlowRequestThreshold(Integer slowRequestThreshold) {
        if (slowRequestThreshold != null) {
            this.slowRequestThreshold = slowRequestThreshold;
        } else {
            this.slowRequestThreshold = SLOW_REQUEST_THRESHOLD_DEFAULT;
        }
    }

    public void setSlowRequestTraceCountStats(Stats slowRequestTraceCountStats) {
        if (slowRequestTraceCountStats != null) {
            this.slowRequestTraceCountStats = slowRequestTraceCountStats;
        } else {
            // Null falls back to Stats.SLOW_DEFAULT, not to the ConfigManager value used by the
            // field initializer; the other two Stats setters follow the same rule.
            this.slowRequestTraceCountStats = Stats.SLOW_DEFAULT;
        }
    }

    public void setErrorRequestTraceCounStats(Stats errorRequestTraceCounStats) {
        if (errorRequestTraceCounStats != null) {
            this.errorRequestTraceCounStats = errorRequestTraceCounStats;
        } else {
            this.errorRequestTraceCounStats = Stats.ERROR_DEFAULT;
        }
    }

    public void setRequestTraceCountStats(Stats requestTraceCountStats) {
        if (requestTraceCountStats != null) {
            this.requestTraceCountStats = requestTraceCountStats;
        } else {
            this.requestTraceCountStats = Stats.NORMAL_DEFAULT;
        }
    }

    /**
     * Each key and value is turned into a String and parsed as JSON: the key into a MethodPattern
     * that is built before use, and the value into its MethodConfig. The new map replaces
     * methodMap only after every entry has parsed, so an exception part-way leaves the previous
     * map in place. Null or empty input clears all per-method configs.
     */
    public void setIncludeList(Map includeMap) {
        if (includeMap != null && !includeMap.isEmpty()) {
            Map<MethodPattern, MethodConfig> newMethodConfigs = new HashMap<>();
            Set<Map.Entry<Object, Object>> set = includeMap.entrySet();
            Iterator<Map.Entry<Object, Object>> it = set.iterator();
            while (it.hasNext()){
                Map.Entry<Object, Object> entry = it.next();
                Object patternStr = entry.getKey();
                newMethodConfigs.put(
                        APIService.getJsonApi().parseObject(patternStr.toString(), MethodPattern.class).build(),
                        APIService.getJsonApi().parseObject(entry.getValue().toString(), MethodConfig.class));
            }
            methodMap = newMethodConfigs;
        } else {
            methodMap = new HashMap<>();
        }
    }

    public void setExcludeList(List<MethodPattern> excludeList) {
        // The caller's list is kept as given and its patterns are built in place. Null or empty
        // input is replaced by a new empty list, so isExclude can iterate without a null check.
        this.excludeMethodList = excludeList;
        if (excludeList == null || excludeList.isEmpty()) {
            this.excludeMethodList = new ArrayList<>();
        }
        for(MethodPattern pattern: excludeMethodList){
            pattern.build();
        }
    }

    public void setConsumerExcludeList(List<MethodPattern> excludeList) {
        this.excludeConsumerMethodList = excludeList;
        if (excludeList == null || excludeList.isEmpty()) {
            this.excludeConsumerMethodList = new ArrayList<>();
        }
        for(MethodPattern pattern: excludeConsumerMethodList){
            pattern.build();
        }
    }

    public MethodConfig getDefaultSampleConfig() {
        return defaultSampleConfig;
    }

    public void setDefaultSampleConfig(MethodConfig defaultSampleConfig) {
        if (defaultSampleConfig != null) {
            this.defaultSampleConfig = defaultSampleConfig;
        } else {
            this.defaultSampleConfig = new MethodConfig();
        }
    }

}
