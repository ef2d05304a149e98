/*
 * Exposes one shared collector that owns three aggregators: per-method call stats, pool-wide
 * totals and per-route pool stats. Instrumented code calls onStart, then onError on failure and
 * onFinally afterwards. The later calls pass back the stats object and start time from the map
 * that onStart returned. These three calls reach only the call-stats aggregator.
 */
package com.rendarel.apm.plugin.httpasyncclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;

import java.util.Map;

public class ApacheHttpAsyncClientCollector extends Collector {

    public static final ApacheHttpAsyncClientCollector INSTANCE = new ApacheHttpAsyncClientCollector();

    private static final NioConnectionAggregator NIO_CONNECTION_AGGREGATOR =
            new NioConnectionAggregator();
    private static final NioConnectionPoolAggregator NIO_CONNECTION_POOL_AGGREGATOR =
            new NioConnectionPoolAggregator();
    private static final NioConnectionPoolRouteAggregator NIO_CONNECTION_POOL_ROUTE_AGGREGATOR =
            new NioConnectionPoolRouteAggregator();


    static {
        // All three aggregators are added before register() runs on the shared instance.
        INSTANCE.addModelAggregator(NIO_CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(NIO_CONNECTION_POOL_AGGREGATOR);
        INSTANCE.addModelAggregator(NIO_CONNECTION_POOL_ROUTE_AGGREGATOR);
        INSTANCE.register();
    }

    public Map<String, Object> onStart(String methodIdentify) {
        return NIO_CONNECTION_AGGREGATOR.onStart(methodIdentify);
    }

    public void onError(NioConnectionStats stateData) {
        NIO_CONNECTION_AGGREGATOR.onError(stateData);
    }

    public void onFinally(Long start, NioConnectionStats stateData) {
        NIO_CONNECTION_AGGREGATOR.onFinally(start, stateData);

    }

    @Override
    public String getCollectorName() {
        return "ApacheHttpAsyncClient";
    }

    /**
     * Collector-level parameters are ignored here; settings such as TimeSpanThreshold are parsed
     * by NioConnectionAggregator itself.
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    public int getTimeSpanThreshold() {
        return NIO_CONNECTION_AGGREGATOR.getTimeSpanThreshold();
    }

    public boolean isGetPoolInfo() {
        return NIO_CONNECTION_AGGREGATOR.isGetPoolInfo();
    }
}
