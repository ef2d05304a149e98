/*
 * Records per-request URL metrics through one registered collector instance. The collector passes
 * each request's start, throwable and finish events to five aggregators held in static fields.
 * Callers use onStart, then optionally onThrowable, then onFinally. onFinally decides whether the
 * request counts as an error and feeds the elapsed time to the overall, status-group, user and
 * transaction recorders. The remaining static methods hand the stats aggregator's context map and
 * its stats, time and key queues straight through. parseParameter rewrites static settings that
 * every caller shares.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.url.StatusCodeStats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlOverallAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStatusGroupAggregator;
import com.rendarel.apm.bootstrap.sample.SamplingStrategy;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UrlStatsCollector extends Collector {
    public static final UrlStatsCollector INSTANCE = new UrlStatsCollector();

    private static final UrlStatsAggregator URL_STATS_AGGREGATOR = new
            UrlStatsAggregator();

    private static final UrlOverallAggregator URL_OVERALL_AGGREGATOR = new
            UrlOverallAggregator();

    private static final UrlStatusGroupAggregator URL_STATUS_GROUP_AGGREGATOR = new
            UrlStatusGroupAggregator();

    private static final UrlUserAggregator URL_USER_AGGREGATOR = new
            UrlUserAggregator();

    private static final UrlExceptionAggregator URL_EXCEPTION_AGGREGATOR = new
            UrlExceptionAggregator();

    /**
     * Error threshold used only while errorCodes is empty: any code at or above it is an error, so
     * with the default 404 counts and 302 does not.
     */
    private static int urlErrorCode = 400;

    private static boolean autoNormalize = false;

    /**
     * When non-empty, this replaces the threshold rule entirely: with {500, 503}, a 404 is not an
     * error.
     */
    private static Set<Integer> errorCodes = new HashSet<Integer>();

    static {
        // Static initializers run in order, so all five aggregator fields are set before this
        // block attaches them; register() is called only after every aggregator is attached.
        INSTANCE.addModelAggregator(URL_STATS_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_OVERALL_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_STATUS_GROUP_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_USER_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static void onStart(String uri, String method, String envId) {
        // A null uri returns before any aggregator sees the request, so the user aggregator's
        // running count is not raised for it.
        if (uri == null) {
            return;
        }
        URL_STATS_AGGREGATOR.onStart(uri, method,envId);
        URL_USER_AGGREGATOR.onStart(envId);
        URL_EXCEPTION_AGGREGATOR.onStart(uri, method);
    }

    public static void onThrowable(Throwable th) {
        URL_STATS_AGGREGATOR.onThrowable(th);
    }

    /**
     * Returns the error decision it computes, which callers can use for their own handling.
     */
    public static boolean onFinally(int code, String envId, String url, boolean hasException, String exceptionType) {
        boolean urlHasError = false;
        if (errorCodes.size() > 0) {
            if (errorCodes.contains(code)) {
                urlHasError = true;
            }
        } else {
            if (code >= urlErrorCode) {
                urlHasError = true;
            }
        }
        Map<String, Object> map = URL_STATS_AGGREGATOR.getContextMap();
        // String.valueOf turns a missing value into "null", which leaves the decision unchanged;
        // only a Boolean TRUE or the string "true" under the error tag forces an error, even for a
        // 200.
        if ("true".equals(String.valueOf(URL_STATS_AGGREGATOR.getContextValue(map, UrlStatsAggregator.tag_error)))) {
            urlHasError = true;
        }

        UrlStats stat = null;
        // Reads the queue head before the stats aggregator's onFinally runs and hands it to the
        // threshold check; stat stays null when the queue is empty.
        if (!URL_STATS_AGGREGATOR.getStatsQueue().isEmpty()) {
            stat = URL_STATS_AGGREGATOR.getStatsQueue().peek();
        }

        // The returned time gates every recorder below except the exception aggregator: a result
        // of zero or less skips the overall, status-group, user and transaction recording.
        long t = URL_STATS_AGGREGATOR.onFinally(code, url, urlHasError, map, hasException);

        /* pre aggregation */
        if (t > 0 && URL_OVERALL_AGGREGATOR.isEnable()) {
            URL_OVERALL_AGGREGATOR.onTotal(t);
            URL_OVERALL_AGGREGATOR.onThreshold(stat, t);
            if (urlHasError) {
                URL_OVERALL_AGGREGATOR.onError();
            }
        }

        if (t > 0 && URL_STATUS_GROUP_AGGREGATOR.isEnable()) {
            // The bucket for this code gets its count raised and its url overwritten, so it keeps
            // only the last URL seen for that code.
            StatusCodeStats statusCodeStats = URL_STATUS_GROUP_AGGREGATOR.onCode(code);
            statusCodeStats.getCount().incrementAndGet();
            statusCodeStats.getUrl().set(url);
        }

        // A null or blank envId falls back to "user", the same default key the user aggregator
        // applies.
        String clusterIdValue = "user";
        if (!StringUtils.isBlank(envId)) {
            clusterIdValue = envId;
        }

        if (t > 0 && URL_USER_AGGREGATOR.isEnable()) {
            URL_USER_AGGREGATOR.onFinally(t, code, clusterIdValue, urlHasError);
            // Transaction recording reuses the same time, error flag and cluster key, runs only
            // while the user aggregator is enabled, and is labelled "Url" to match
            // getCollectorName.
            TransactionCollector.collect(t, urlHasError, clusterIdValue,
                    String.valueOf(IdentityConfigManager.getEnvId()), TransactionCollector
                            .getTxName(),
                    "Url");

        }

        URL_EXCEPTION_AGGREGATOR.onFinally(hasException, exceptionType);

        return urlHasError;
    }

    /**
     * This and the queue and map methods below delegate directly to the stats aggregator and add
     * no logic.
     */
    public static void clearThreadLocal() {
        URL_STATS_AGGREGATOR.clearThreadLocal();
    }

    public static Map<String, Object> getThreadLocalMap() {
        return URL_STATS_AGGREGATOR.getThreadLocalMap();
    }

    public static UrlStats popStatsQueue() {
        return URL_STATS_AGGREGATOR.popStatsQueue();
    }

    public static void pushStatsQueue(UrlStats urlStats) {
        URL_STATS_AGGREGATOR.pushStatsQueue(urlStats);
    }

    public static Long popTimeQueue() {
        return URL_STATS_AGGREGATOR.popTimeQueue();
    }

    public static void pushTimeQueue(Long time) {
        URL_STATS_AGGREGATOR.pushTimeQueue(time);
    }

    public static PrimaryKey popPkQueue() {
        return URL_STATS_AGGREGATOR.popPkQueue();
    }

    public static void pushPkQueue(PrimaryKey primaryKey) {
        URL_STATS_AGGREGATOR.pushPkQueue(primaryKey);
    }

    public static void setThreadLocalMap(Map<String, Object> map) {
        URL_STATS_AGGREGATOR.setThreadLocalMap(map);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // Absent parameters reset most settings to defaults on each call; maxSamplingThr and
        // autoNormalize keep their values when the map is null, and maxSamplingThr also keeps its
        // value when only that key is missing.
        if (parameters != null) {
            // globalSamplingRate
            Integer globalSamplingRate = ParameterParseUtil.getParameterValue(parameters,
                    "globalSamplingRate", Integer.class);
            if (globalSamplingRate != null) {
                ConfigManager.setGlobalSamplingRate(globalSamplingRate);
            } else {
                ConfigManager.setGlobalSamplingRate(100);
            }

            // samplingStrategy
            SamplingStrategy samplingStrategy = SamplingStrategy.valueOfLabel(ParameterParseUtil
                    .getParameterValue(parameters, "samplingStrategy", String.class));
            // A label that yields no strategy, including a missing one, falls back to INTELLIGENT.
            if (samplingStrategy != null) {
                ConfigManager.setSamplingStrategy(samplingStrategy);
            } else {
                ConfigManager.setSamplingStrategy(SamplingStrategy.INTELLIGENT);
            }

            // urlErrorCode
            Integer urlErrorCode = ParameterParseUtil.getParameterValue(parameters,
                    "urlErrorCode", Integer.class);
            if (urlErrorCode != null) {
                UrlStatsCollector.urlErrorCode = urlErrorCode;
            } else {
                UrlStatsCollector.urlErrorCode = 400;
            }

            // maxSamplingThr, clamped to [0, 200]
            Integer maxSamplingThresholdPersecond = ParameterParseUtil.getParameterValue(parameters,
                    "maxSamplingThr", Integer.class);
            if (maxSamplingThresholdPersecond != null) {
                // Out-of-range values are clamped rather than rejected: 350 becomes 200 and -5
                // becomes 0.
                if (maxSamplingThresholdPersecond < 0) {
                    maxSamplingThresholdPersecond = 0;
                } else if (maxSamplingThresholdPersecond > 200) {
                    maxSamplingThresholdPersecond = 200;
                }
                AgentConfigManager.setMaxSamplingThresholdPerSecond(maxSamplingThresholdPersecond);
            }

            // errorCode
            String[] errorCodes = ParameterParseUtil.getParameterValue(parameters,
                    "errorCodes", String[].class);
            // Built fresh on every call, so a missing errorCodes parameter yields an empty set and
            // restores the urlErrorCode threshold rule.
            Set<Integer> errorCodeSet = new HashSet<Integer>();
            boolean errorCodesValid = true;
            if (errorCodes != null) {
                for (String s : errorCodes) {
                    // A non-numeric entry skips the assignment below, so the previous set stays
                    // in use.
                    try {
                        // Trimming accepts entries such as " 503 "; a null entry reaches
                        // Integer.valueOf as null and throws NumberFormatException, so it
                        // invalidates the whole list just like ["500", "abc"].
                        errorCodeSet.add(Integer.valueOf(s == null ? null : s.trim()));
                    } catch (NumberFormatException e) {
                        errorCodesValid = false;
                        break;
                    }
                }
            }
            if (errorCodesValid) {
                UrlStatsCollector.errorCodes = errorCodeSet;
            }

            Boolean autoNormalize = ParameterParseUtil.getParameterValue(parameters,
                    "autoNormalize", Boolean.class);
            // A missing value turns normalization off.
            UrlStatsCollector.autoNormalize = (autoNormalize == null) ? false : autoNormalize;

        } else {
            ConfigManager.setGlobalSamplingRate(100);
            ConfigManager.setSamplingStrategy(SamplingStrategy.INTELLIGENT);
            UrlStatsCollector.urlErrorCode = 400;
            // autoNormalize is not touched here, so a null map leaves it at its previous value.
            UrlStatsCollector.errorCodes = new HashSet<Integer>();
        }
    }

    @Override
    public String getCollectorName() {
        return "Url";
    }

    public static boolean getAutoNormalize() {
        return autoNormalize;
    }
}
