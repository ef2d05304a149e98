/*
 * Keeps per-URL invocation stats keyed by target URL, HTTP method and client, and reports each
 * finished call's elapsed time to the transaction collector. Synchronous calls carry the current
 * stats, start time, error flag and host in thread-locals from onStart to onResponseClose, which
 * removes them. Async calls carry the same values in a map built by onStartAsync and passed back
 * into each later hook. The URL mapping and exclude lists are static, so every instance and
 * HttpClientCollector's URL resolution share the lists set by the last parseParameters call.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvocationAggregator extends MultiPrimaryKeyAggregator<InvocationStats> {

    /**
     * These keys name entries in the map returned by onStartAsync; HttpClientCollector reads
     * HOST_KEY, ERROR_KEY and STARTTIME_KEY from it directly.
     */
    public static final String STATS_KEY = "stats";

    public static final String STARTTIME_KEY = "starttime";

    public static final String ERROR_KEY = "error";

    public static final String TXNAME_KEY = "txName";

    public static final String HOST_KEY = "host";

    /**
     * Static and replaced wholesale by parseParameters or setPatterns; readers iterate whichever
     * list is current.
     */
    private static List<UrlPattern> patterns;

    private static List<ExcludePattern> excludePatterns;

    /**
     * Per-thread state for the synchronous path: set in onStart, read by the error and close
     * hooks, and removed by onResponseClose or clearThreadLocal.
     */
    private ThreadLocal<InvocationStats> statsLocal = new ThreadLocal<InvocationStats>();

    private ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();

    private ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();

    private ThreadLocal<String> hostLocal = new ThreadLocal<String>();

    /**
     * Raw text of the last pattern parameter, kept only to detect when the mapping changes.
     */
    private String patternsStr;

    @Override
    public String getName() {
        return "invocation";
    }

    public static List<UrlPattern> getPatterns() {
        return patterns;
    }

    public static List<ExcludePattern> getExcludePatterns() {
        return excludePatterns;
    }

    public static void setPatterns(List<UrlPattern> patterns) {
        InvocationAggregator.patterns = patterns;
    }

    @Override
    protected Class<InvocationStats> getValueType() {
        return InvocationStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // Must agree with the three names in primaryKey and the three values passed to getValue.
        return 3;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // Latency buckets need exactly five bounds; a missing or wrong-length value falls back to
        // 10, 100, 500, 1000, 10000.
        int[] range = ParameterParseUtil.getParameterValue(parameters, "httpClientRange", int[].class);
        if (range == null || range.length != 5) {
            setRanges(new int[] { 10, 100, 500, 1000, 10000 });
        } else {
            setRanges(range);
        }
        List<UrlPattern> patternArray = ParameterParseUtil.getParameterValue(parameters, "httpClientPattern", List.class, UrlPattern.class);
        String newPatternsStr = parameters.get("httpClientPattern");
        // Any change in the raw pattern text, including to or from absent, calls the inherited
        // clear(). For example, null then "a" clears, "a" then "a" does not, and both absent skips
        // the check entirely.
        if (patternsStr != null || newPatternsStr != null) {
            if (patternsStr == null || !patternsStr.equals(newPatternsStr)) {
                patternsStr = newPatternsStr;
                clear();
            }
        }
        // Both lists are replaced on every call, even when the pattern text is unchanged.
        patterns = patternArray;
        excludePatterns = ParameterParseUtil.getParameterValue(parameters, "httpClientExclude", List.class, ExcludePattern.class);
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("url", "method", "client");
    }

    @Override
    public List<MonitorDataRow> dump() {
        // Returns null rather than an empty list when nothing is tracked; each row carries only
        // the three key columns.
        if (valueStats.isEmpty()) {
            return null;
        }
        List<MonitorDataRow> dumpList = new ArrayList<MonitorDataRow>();
        for (PrimaryKey key : valueStats.keySet()) {
            MonitorDataRow row = new MonitorDataRow();
            row.put("url", key.get(0));
            row.put("method", key.get(1));
            row.put("client", key.get(2));
            dumpList.add(row);
        }
        return dumpList;
    }

    /**
     * The first hostUri seen for a key stays on the shared stats, while this thread's host always
     * takes the given value. Returns the start value from stats.onStart, which onResponseClose
     * later uses for timing.
     */
    public long onStart(String hostUri, String requestUri, String method, String client) {
        InvocationStats stats = getValue(requestUri, method, client);
        if (stats.getHostUri() == null) {
            stats.setHostUri(hostUri);
        }
        statsLocal.set(stats);
        long t = stats.onStart();
        timeLocal.set(t);
        hostLocal.set(hostUri);
        return t;
    }

    /**
     * Fills the map and also sets the thread-locals, so the sync getters still work on the
     * starting thread. The transaction name is captured here and reused by onResponseCloseAsync.
     */
    public Map<String, Object> onStartAsync(String hostUri, String requestUri, String method, String client) {
        Map<String, Object> result = new HashMap<String, Object>();
        InvocationStats stats = getValue(requestUri, method, client);
        if (stats.getHostUri() == null) {
            stats.setHostUri(hostUri);
        }
        result.put(STATS_KEY, stats);
        statsLocal.set(stats);
        long t = stats.onStart();
        result.put(STARTTIME_KEY, t);
        timeLocal.set(t);
        result.put(HOST_KEY, hostUri);
        hostLocal.set(hostUri);
        result.put(TXNAME_KEY, TransactionCollector.getTxName());
        return result;
    }

    /**
     * Returns false when onStart did not run on this thread, and HttpClientCollector then skips
     * exception counting. Otherwise the current trace id is attached as the error trace.
     */
    public boolean onThrowable(Throwable t) {
        InvocationStats stats = statsLocal.get();
        Long start = timeLocal.get();
        if (stats == null || start == null) {
            return false;
        }
        stats.setErrorTraceId(TraceCollector.getTraceId());
        stats.onThrowable(t);
        errorLocal.set(true);
        return true;
    }

    public boolean onThrowableAsync(Throwable t, Map<String, Object> map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        if (stats == null) {
            return false;
        }
        stats.setErrorTraceId(traceId);
        stats.onThrowable(t);
        map.put(ERROR_KEY, true);
        return true;
    }

    /**
     * Counts an HTTP-status failure without a throwable; it checks only that stats exist, not the
     * start time.
     */
    public boolean onError() {
        InvocationStats stats = statsLocal.get();
        if (stats == null) {
            return false;
        }
        stats.setErrorTraceId(TraceCollector.getTraceId());
        stats.incrementErrorCount();
        errorLocal.set(true);
        return true;
    }

    public boolean onErrorAsync(Map<String, Object> map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        if (stats == null) {
            return false;
        }
        stats.setErrorTraceId(traceId);
        stats.incrementErrorCount();
        map.put(ERROR_KEY, true);
        return true;
    }

    /**
     * A slow call (stats.onResponseClose returns true) records the current trace id. The first
     * non-null envId is kept on the stats, and an envId of null or "0" reports the host URI
     * instead. Returns false when no stats were started on this thread.
     */
    public boolean onResponseClose(String envId) {
        InvocationStats stats = statsLocal.get();
        if (stats == null) {
            return false;
        }
        Long start = timeLocal.get();
        Boolean error = errorLocal.get();
        if (error == null) {
            error = false;
        }
        if (stats != null && start != null) {
            if (stats.onResponseClose(start)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
            if (stats.getEnvId() == null && envId != null) {
                stats.setEnvId(envId);
            }
            envId = stats.getEnvId();
            if (envId == null || "0".equals(envId)) {
                envId = stats.getHostUri();
            }
            // Elapsed time subtracts the start value from System.nanoTime, so that value must come
            // from the same clock.
            Long timeUsed = System.nanoTime() - start;
            TransactionCollector.collect(timeUsed, error, String.valueOf(IdentityConfigManager.getEnvId()), envId, TransactionCollector.getTxName(), "HttpClient");
        }
        statsLocal.remove();
        timeLocal.remove();
        errorLocal.remove();
        hostLocal.remove();
        return true;
    }

    @Override
    public void clearThreadLocal() {
        // Super runs first so the inherited per-thread state is cleared along with these four.
        super.clearThreadLocal();
        statsLocal.remove();
        timeLocal.remove();
        errorLocal.remove();
        hostLocal.remove();
    }

    /**
     * Reports the same way as onResponseClose, but every value comes from the map, including the
     * transaction name captured at start, and no thread-local is removed.
     */
    public void onResponseCloseAsync(String envId, Map map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        if (stats == null) {
            return;
        }
        Long start = (Long) map.get(STARTTIME_KEY);
        Boolean error = (Boolean) map.get(ERROR_KEY);
        if (error == null) {
            error = false;
        }
        List<String> txName = (List<String>) map.get(InvocationAggregator.TXNAME_KEY);
        if (stats == null || start == null) {
            return;
        }
        if (stats.onResponseClose(start)) {
            stats.setSlowTraceId(traceId);
        }
        if (stats.getEnvId() == null && envId != null) {
            stats.setEnvId(envId);
        }
        envId = stats.getEnvId();
        if (envId == null || "0".equals(envId)) {
            envId = stats.getHostUri();
        }
        Long timeUsed = System.nanoTime() - start;
        TransactionCollector.collect(timeUsed, error, String.valueOf(IdentityConfigManager.getEnvId()), envId, txName, "HttpClient");
    }

    /**
     * Updates only the slow trace id and envId on the stats and reports nothing to the transaction
     * collector.
     */
    public void onResponseCloseAsyncWithoutTx(String envId, Map map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        if (stats == null) {
            return;
        }
        Long start = (Long) map.get(STARTTIME_KEY);
        if (stats == null || start == null) {
            return;
        }
        if (stats.onResponseClose(start)) {
            stats.setSlowTraceId(traceId);
        }
        if (stats.getEnvId() == null && envId != null) {
            stats.setEnvId(envId);
        }
    }

    public Long getStartTime() {
        return timeLocal.get();
    }

    /**
     * Defaults to false when no error was flagged on this thread.
     */
    public Boolean getError() {
        Boolean isError = errorLocal.get();
        if (isError == null) {
            return false;
        } else {
            return isError;
        }
    }

    public String getHost() {
        return hostLocal.get();
    }

    public boolean checkStats() {
        InvocationStats stats = statsLocal.get();
        return stats != null;
    }

    public boolean checkStatsAsync(Map<String, Object> map) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        return stats != null;
    }

}
