/*
 * Exposes static hooks that HTTP client instrumentation calls around each outgoing request, and
 * routes them to four aggregators registered on one singleton. A request URL is first reduced to a
 * path, then either dropped by exclude patterns or mapped to a target URL; a null target means
 * invocation stats are not started. The synchronous path keeps per-thread state in the invocation
 * aggregator, so onStart must come before the error hooks and before onResponseClose or clear on
 * the same thread. The async variants instead pass around the map returned by onStartAsync.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpClientCollector extends Collector {

    public static final HttpClientCollector INSTANCE = new HttpClientCollector();

    private final static InvocationAggregator INVOCATION_AGGREGATOR = new InvocationAggregator();

    private final static HostAggregator HOST_AGGREGATOR = new HostAggregator();

    private final static DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    private final static DefaultStatusCodeAggregator STATUS_CODE_AGGREGATOR = new DefaultStatusCodeAggregator();

    /**
     * 默认值为400
     */
    private static volatile int expectedErrorCode = 400;

    /**
     * Set only by parseParameter, which writes false when the needBody setting is absent.
     */
    private volatile boolean isNeedGetBody;

    private volatile int maxBodyLength;

    {
        // Default body limit before any parameters are parsed; parseParameter restores the same
        // 1024 when the setting is missing or not positive.
        maxBodyLength = 1024;
    }

    static {
        // All four aggregators are added before register() is called. INSTANCE is declared above
        // the aggregator fields, but this block runs after all of them are assigned.
        INSTANCE.addModelAggregator(INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(HOST_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
        INSTANCE.register();
    }

    /**
     * Returns the mapped target URL, or null when it is excluded; in that case no per-thread stats
     * are started and later sync hooks find none.
     */
    public static String onStart(String hostUri, String requestUri, String method, String client) {
        String targetUrl = getTargetUrl(requestUri);
        if (targetUrl != null) {
            INVOCATION_AGGREGATOR.onStart(hostUri, targetUrl, method, client);
        }
        return targetUrl;
    }

    /**
     * An excluded URL yields an empty map, so the async invocation-stat hooks find no stats entry
     * and return early.
     */
    public static Map<String, Object> onStartAsync(String hostUri, String requestUri, String method, String client) {
        String targetUrl = getTargetUrl(requestUri);
        if (targetUrl != null) {
            return INVOCATION_AGGREGATOR.onStartAsync(hostUri, targetUrl, method, client);
        }
        return new HashMap<String, Object>();
    }

    /**
     * The exception aggregator is fed only when this thread has started stats, so exceptions from
     * excluded or untracked requests are not counted.
     */
    public static void onThrowable(Throwable t) {
        boolean flag = INVOCATION_AGGREGATOR.onThrowable(t);
        if(flag) {
            EXCEPTION_AGGREGATOR.onThrowable(t);
        }
    }

    public static void onThrowableAsync(Throwable t, Map<String, Object> map, String traceId) {
        boolean flag = INVOCATION_AGGREGATOR.onThrowableAsync(t, map, traceId);
        if (flag) {
            EXCEPTION_AGGREGATOR.onThrowable(t);
        }
    }

    /**
     * Every code is recorded by URL, but only codes at or above expectedErrorCode mark the
     * invocation as failed. With the default 400, a 404 counts as an error and a 302 does not.
     */
    public static void onStatusCode(String url, int code) {
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        if (code >= expectedErrorCode) {
            INVOCATION_AGGREGATOR.onError();
        }
    }

    public static void onStatusCodeAsync(String url, int code, Map<String, Object> map, String traceId) {
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        if (code >= expectedErrorCode) {
            INVOCATION_AGGREGATOR.onErrorAsync(map, traceId);
        }
    }

    /**
     * The host aggregator reads start time, error flag and host from thread-locals before the
     * invocation aggregator runs, because its onResponseClose removes them; swapping the two calls
     * would pass nulls. A null envId falls back to the host given at onStart.
     */
    public static void onResponseClose(String envId) {
        if (envId == null) {
            envId = INVOCATION_AGGREGATOR.getHost();
        }
        if (envId != null) {
            HOST_AGGREGATOR.onResponseClose(envId, INVOCATION_AGGREGATOR.getStartTime(), INVOCATION_AGGREGATOR.getError(),
                INVOCATION_AGGREGATOR.getHost());
        }
        INVOCATION_AGGREGATOR.onResponseClose(envId);
    }

    public static void clear() {
        INVOCATION_AGGREGATOR.clearThreadLocal();
    }

    /**
     * The map must be the non-null one from onStartAsync. A missing error flag counts as success,
     * and a null envId is replaced by the host stored at start.
     */
    public static void onResponseCloseAsync(String envId, Map map, String traceId) {
        if (envId == null) {
            envId = (String) map.get(InvocationAggregator.HOST_KEY);
        }
        Boolean isError = (Boolean) map.get(InvocationAggregator.ERROR_KEY);
        if (isError == null) {
            isError = false;
        }
        HOST_AGGREGATOR.onResponseClose(envId, (Long) map.get(InvocationAggregator.STARTTIME_KEY), isError, (String) map.get(InvocationAggregator.HOST_KEY));
        INVOCATION_AGGREGATOR.onResponseCloseAsync(envId, map, traceId);
    }

    /**
     * Cuts off the query string, so /a/b?x=1 becomes /a/b. A URL with no '?', or with '?' at index
     * 0, is returned unchanged.
     */
    private static String trimToPrefix(String url) {
        int index = -1;
        if ((index = url.indexOf('?')) <= 0) {
            return url;
        }
        return url.substring(0, index);
    }

    public static String getTargetUrl(String requestUri) {
        requestUri = trimToPrefix(requestUri);
        if (requestUri.startsWith("http")) {
            int endIndex = requestUri.indexOf("/", 8);
            if (endIndex > 0) {
                requestUri = requestUri.substring(endIndex);
            }
        }
        // Exclusions are checked before mapping, so an excluded path returns null even if a URL
        // pattern would match it. Among the URL patterns, the first one returning non-null wins;
        // if none does, the stripped path itself is the target.
        List<ExcludePattern> excludePatterns = InvocationAggregator.getExcludePatterns();
        if (excludePatterns != null) {
            for (ExcludePattern excludePattern : excludePatterns) {
                if (excludePattern.isExcludeUrl(requestUri)) {
                    return null;
                }
            }
        }
        if (InvocationAggregator.getPatterns() != null) {
            for (UrlPattern urlPattern : InvocationAggregator.getPatterns()) {
                String targetUrl = urlPattern.getTargetUrl(requestUri);
                if (targetUrl != null) {
                    return targetUrl;
                }
            }
        }
        return requestUri;
    }

    @Override
    public String getCollectorName() {
        return "HttpClient";
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // A null map is replaced with an empty one, so both lookups run against no settings.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        Boolean isNeedGetBodyNew = ParameterParseUtil.getBoolean(parameters, HttpClientParameterEnum.needBody.name());
        if (isNeedGetBodyNew != null) {
            isNeedGetBody = isNeedGetBodyNew;
        } else {
            isNeedGetBody = false;
        }
        Integer maxBodyLengthNew = ParameterParseUtil.getInteger(parameters, HttpClientParameterEnum.maxBodyLength.name());
        if (maxBodyLengthNew != null && maxBodyLengthNew > 0) {
            maxBodyLength = maxBodyLengthNew;
        } else {
            maxBodyLength = 1024;
        }
    }

    public boolean isNeedGetBody() {
        return isNeedGetBody;
    }

    public int getMaxBodyLength() {
        return maxBodyLength;
    }

    public static boolean checkUrlCollectStats() {
        // True only while the current thread holds stats from onStart that have not yet been
        // closed or cleared.
        return INVOCATION_AGGREGATOR.checkStats();
    }

    public static boolean checkUrlCollectStatsAsync(Map<String, Object> map) {
        return INVOCATION_AGGREGATOR.checkStatsAsync(map);
    }
}
