package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.sample.SampleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the served-URL aggregators: slow-request thresholds (per URL, else the aggregator's,
 * else the agent's) and the sampling of requests that start a new trace.
 */
public abstract class UrlAggregator<T extends UrlStats> extends MultiPrimaryKeyAggregator<T> {

    private volatile Integer slowRequestThreshold;

    private volatile Stats slowRequestTraceCountStats = Stats.SLOW_DEFAULT;

    private volatile Stats errorRequestTraceCounStats = Stats.ERROR_DEFAULT;

    private volatile Stats requestTranceCountStats = Stats.NORMAL_DEFAULT;

    private final SampleConfig sampleConfig = new SampleConfig();

    private volatile Map<String, UrlSlowRequestThreshold> urlSlowRequestThresholds =
            Collections.<String, UrlSlowRequestThreshold>emptyMap();

    /**
     * Traces started per URL since the last harvest, for the "frequency" sample type.
     */
    private final Map<String, AtomicInteger> periodSamples = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * The name of the key column that holds the URL.
     */
    public abstract String getUrlKey();

    public void setSlowRequestThreshold(Integer slowRequestThreshold) {
        this.slowRequestThreshold = slowRequestThreshold;
    }

    public int getSlowRequestThreshold(String url) {
        UrlSlowRequestThreshold perUrl = urlSlowRequestThresholds.get(url);
        if (perUrl != null && perUrl.getThreshold() > 0) {
            return perUrl.getThreshold();
        }
        Integer threshold = slowRequestThreshold;
        return threshold != null ? threshold : ConfigManager.getSlowRequestThreshold();
    }

    public void setSlowRequestTraceCountStats(Stats stats) {
        this.slowRequestTraceCountStats = stats != null ? stats : Stats.SLOW_DEFAULT;
    }

    public void setErrorRequestTraceCounStats(Stats stats) {
        this.errorRequestTraceCounStats = stats != null ? stats : Stats.ERROR_DEFAULT;
    }

    public void setRequestTranceCountStats(Stats stats) {
        this.requestTranceCountStats = stats != null ? stats : Stats.NORMAL_DEFAULT;
    }

    public SampleConfig getSampleConfig() {
        return sampleConfig;
    }

    public void setUrlSlowRequestThresholds(List<UrlSlowRequestThreshold> thresholds) {
        Map<String, UrlSlowRequestThreshold> map = new HashMap<String, UrlSlowRequestThreshold>();
        if (thresholds != null) {
            for (UrlSlowRequestThreshold threshold : thresholds) {
                if (threshold != null && threshold.getUrl() != null) {
                    map.put(threshold.getUrl(), threshold);
                }
            }
        }
        urlSlowRequestThresholds = map;
    }

    public Map<String, ? extends SampleConfig> getUrlSlowRequestThresholds() {
        return urlSlowRequestThresholds;
    }

    /**
     * Whether a request to source that starts a new trace is traced: "all" always, "percentage"
     * that share of requests, "frequency" the first periodCount requests of the URL in each
     * harvest period, and otherwise ("automatic") the agent's global sampling rate.
     */
    public boolean sample(String source, String httpMethod, SampleConfig config) {
        String type = config == null ? null : config.getSampleType();
        if (SampleType.all.value().equals(type)) {
            return true;
        }
        if (SampleType.percentage.value().equals(type)) {
            return ThreadLocalRandom.current().nextInt(100) < config.getPercentage();
        }
        if (SampleType.frequency.value().equals(type)) {
            AtomicInteger count = periodSamples.computeIfAbsent(String.valueOf(source), k -> new AtomicInteger());
            return count.incrementAndGet() <= config.getPeriodCount();
        }
        return ThreadLocalRandom.current().nextInt(100) < ConfigManager.getGlobalSamplingRate();
    }

    @Override
    public List<MonitorDataRow> harvest() {
        periodSamples.clear();
        return super.harvest();
    }
}
