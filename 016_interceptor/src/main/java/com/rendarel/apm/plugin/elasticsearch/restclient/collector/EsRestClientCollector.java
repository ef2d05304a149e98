package com.rendarel.apm.plugin.elasticsearch.restclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeAggregator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * Calls that the Elasticsearch REST client makes through the async HTTP client: per cluster, url,
 * method and client, timed from start to response close, with failures and status codes. Each
 * call's state travels in the map returned by httpclientOnStartAsync.
 */
public class EsRestClientCollector extends Collector {

    public static final EsRestClientCollector INSTANCE = new EsRestClientCollector();

    private static final String STATS_KEY = "esStats";

    private static final String STARTTIME_KEY = "esStartTime";

    private static final String ERROR_KEY = "esError";

    private static final EsRequestAggregator REQUEST_AGGREGATOR = new EsRequestAggregator();

    private static final DefaultStatusCodeAggregator STATUS_CODE_AGGREGATOR = new DefaultStatusCodeAggregator();

    private static final int EXPECTED_ERROR_CODE = 400;

    static {
        INSTANCE.addModelAggregator(REQUEST_AGGREGATOR);
        INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
        INSTANCE.register();
    }

    /**
     * The map always carries "isInEs", so the handlers send the rest of the call here. The
     * cluster is the node list when known, else the target host.
     */
    public static Map<String, Object> httpclientOnStartAsync(HttpHost host, String url, String method, String esNodes,
            String clientType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("isInEs", Boolean.TRUE);
        if (!INSTANCE.isEnable()) {
            return map;
        }
        String cluster = esNodes != null ? esNodes : host.toURI();
        EsRequestStats stats = REQUEST_AGGREGATOR.getValue(cluster, url, method, clientType);
        map.put(STATS_KEY, stats);
        map.put(STARTTIME_KEY, stats.onStart());
        return map;
    }

    /**
     * Counts the call as failed, once however many failure signs it gets.
     */
    public static void httpclientOnError(Map<String, Object> map, String traceId) {
        EsRequestStats stats = (EsRequestStats) map.get(STATS_KEY);
        if (stats != null && map.put(ERROR_KEY, Boolean.TRUE) == null) {
            stats.incrementErrorCount();
        }
    }

    public static void onStatusCodeAsync(String url, int code, Map<String, Object> map, String traceId) {
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        if (code >= EXPECTED_ERROR_CODE) {
            httpclientOnError(map, traceId);
        }
    }

    /**
     * Ends the call's timing; a second close of the same call does nothing.
     */
    public static void httpclientOnResponseCloseAsync(Map<String, Object> map, String traceId) {
        EsRequestStats stats = (EsRequestStats) map.get(STATS_KEY);
        Long start = (Long) map.remove(STARTTIME_KEY);
        if (stats != null && start != null) {
            stats.onFinally(System.nanoTime() - start);
        }
    }

    @Override
    public String getCollectorName() {
        return "EsRestClient";
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    public static class EsRequestStats extends DefaultSectionStats {

        public void incrementErrorCount() {
            errorCount.incrementAndGet();
        }
    }

    static class EsRequestAggregator extends MultiPrimaryKeyAggregator<EsRequestStats> {

        @Override
        public String getName() {
            return "invocation";
        }

        @Override
        protected int primaryKeyLength() {
            return 4;
        }

        @Override
        protected List<String> primaryKey() {
            return Arrays.asList("cluster", "url", "method", "client");
        }

        @Override
        protected Class<EsRequestStats> getValueType() {
            return EsRequestStats.class;
        }
    }
}
