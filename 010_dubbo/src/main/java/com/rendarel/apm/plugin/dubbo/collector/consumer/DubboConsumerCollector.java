/*
 * Collects consumer-side Dubbo call statistics through one shared collector instance that hands
 * each event to five aggregators: invocation, per-cluster, result code, thread pool and version.
 * The static initializer adds every aggregator to INSTANCE and then registers INSTANCE itself, so
 * all wiring is done before any static event method can run. Callers report a call with onStart
 * and then onResponse or onError, using checkCollectStatus to skip excluded service methods.
 */
package com.rendarel.apm.plugin.dubbo.collector.consumer;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboClusterAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboInvocationAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboResultCodeAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboThreadPoolAggregator;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class DubboConsumerCollector extends Collector {

    private static DefaultVersionAggregator versionAggregator = new DefaultVersionAggregator();

    /**
     * INSTANCE is created between the aggregator fields, but the static block below runs only
     * after every field initializer above it, so none of the aggregators it adds is still null.
     */
    public static final DubboConsumerCollector INSTANCE = new DubboConsumerCollector();

    private static DubboInvocationAggregator invocationAggregator = new DubboInvocationAggregator();

    private static DubboClusterAggregator clusterAggregator = new DubboClusterAggregator();

    private static DubboResultCodeAggregator resultCodeAggregator = new DubboResultCodeAggregator();

    private static DubboThreadPoolAggregator threadPoolAggregator = new DubboThreadPoolAggregator();

    static {
        INSTANCE.addModelAggregator(invocationAggregator);
        INSTANCE.addModelAggregator(clusterAggregator);
        INSTANCE.addModelAggregator(resultCodeAggregator);
        INSTANCE.addModelAggregator(threadPoolAggregator);
        INSTANCE.addModelAggregator(versionAggregator);
        INSTANCE.register();
    }


    /**
     * dubbo调用开始
     *
     * @param serviceUniqueName
     * @param method
     */
    public static void onStart(String serviceUniqueName, String method){
        // Excluded service methods are dropped here, before the invocation aggregator sees the
        // start. onResponse and onError have no such check, so callers guard them with
        // checkCollectStatus.
        if(invocationAggregator.isExcludeConsumerUri(serviceUniqueName, method))
            return;

        invocationAggregator.onStart(serviceUniqueName, method);
    }

    /**
     * dubbo调用结束
     *
     * @param startTime
     * @param traceId
     * @param serviceUniqueName
     * @param method
     * @param clusterId
     * @param isSuccess
     */
    public static void onResponse(long startTime, String traceId, String serviceUniqueName, String method,
                                  String clusterId, boolean isSuccess){
        invocationAggregator.onResponse(startTime, traceId, serviceUniqueName, method);
        clusterAggregator.onComplete(startTime, clusterId);
        // Only successful calls record a result code here. A call passed with isSuccess false adds
        // nothing and leaves its "failure" code to onError.
        if (isSuccess) {
            resultCodeAggregator.onFinally(method, "success");
        }
    }

    /**
     * dubbo调用异常
     *
     * @param th
     * @param startTime
     * @param traceId
     * @param serviceUniqueName
     * @param method
     * @param clusterId
     */
    public static void onError(Throwable th, long startTime, String traceId, String serviceUniqueName, String method,
                               String clusterId){
        invocationAggregator.onError(th, startTime, traceId, serviceUniqueName, method);
        clusterAggregator.onError(th, startTime, clusterId);
        resultCodeAggregator.onFinally(method, "failure");
    }

    /**
     * 线程池
     */
    public void onThreadPoolCreated(String poolId, ThreadPoolExecutor pool, String poolType){
        threadPoolAggregator.register(poolId, pool, poolType);
    }

    public void setVersion(String version){
        // The version is stored in the static aggregator, so calling this on INSTANCE for every
        // call, as the interceptor does, just overwrites the previously stored version.
        versionAggregator.setVersion(version);
    }

    public void parseParameter(Map<String, String> parameters) {
    }

    public String getCollectorName() {
        return "DubboConsumer";
    }


    /**
     * The interceptor calls this before starting a consumer trace and again before reporting the
     * response or error, so all three points agree on which calls are skipped.
     */
    public static boolean checkCollectStatus(String serviceUniqueName, String method){
        return invocationAggregator.checkConsumerStatus(serviceUniqueName, method);
    }
}
