/*
 * The provider-side singleton collector. Its static setup creates the invocation, cluster and
 * result-code aggregators, adds them to INSTANCE and registers it. The static event methods pass
 * each call's start, response and error to those aggregators, and parseParameter sets the detail
 * flags and lengths that the provider span reads through the getters.
 */
package com.rendarel.apm.plugin.dubbo.collector.provider;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.dubbo.collector.DubboClusterAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboInvocationAggregator;
import com.rendarel.apm.plugin.dubbo.collector.DubboResultCodeAggregator;

import java.util.Map;

/**
 * The provider side of Dubbo calls: the invocation, cluster and result-code models of the consumer
 * collector, plus what the provider span records of each call (parameters invocationDetail,
 * invocationLength, attachmentDetail, attachmentLength).
 */
public class DubboProviderCollector extends Collector {

    private static final int DEFAULT_DETAIL_LENGTH = 1024;

    public static final DubboProviderCollector INSTANCE = new DubboProviderCollector();

    /**
     * These fields are initialized before the static block below runs, because static initializers
     * run in text order. If the block were moved above them, it would add null aggregators.
     */
    private static DubboInvocationAggregator invocationAggregator = new DubboInvocationAggregator();

    private static DubboClusterAggregator clusterAggregator = new DubboClusterAggregator();

    private static DubboResultCodeAggregator resultCodeAggregator = new DubboResultCodeAggregator();

    static {
        INSTANCE.addModelAggregator(invocationAggregator);
        INSTANCE.addModelAggregator(clusterAggregator);
        INSTANCE.addModelAggregator(resultCodeAggregator);
        INSTANCE.register();
    }

    private volatile boolean invocationDetail;

    private volatile int invocationLength = DEFAULT_DETAIL_LENGTH;

    private volatile boolean attachmentDetail;

    private volatile int attachmentLength = DEFAULT_DETAIL_LENGTH;

    public static DubboProviderCollector getInstance() {
        return INSTANCE;
    }

    public static void onStart(String serviceUniqueName, String method) {
        invocationAggregator.onStart(serviceUniqueName, method);
    }

    public static void onResponse(long startTime, String traceId, String serviceUniqueName, String method,
                                  String clusterId, boolean isSuccess) {
        // As on the consumer side, a failure's "failure" code comes from onError.
        invocationAggregator.onResponse(startTime, traceId, serviceUniqueName, method);
        // The cluster aggregator skips calls whose start time is 0 or below, or whose cluster id
        // is blank.
        clusterAggregator.onComplete(startTime, clusterId);
        if (isSuccess) {
            // An unsuccessful response adds no code here.
            resultCodeAggregator.onFinally(method, "success");
        }
    }

    public static void onError(Throwable th, long startTime, String traceId, String serviceUniqueName, String method,
                               String clusterId) {
        invocationAggregator.onError(th, startTime, traceId, serviceUniqueName, method);
        clusterAggregator.onError(th, startTime, clusterId);
        // Every error adds one "failure" for the method.
        resultCodeAggregator.onFinally(method, "failure");
    }

    public boolean isInvocationDetail() {
        return invocationDetail;
    }

    public int getInvocationLength() {
        return invocationLength;
    }

    public boolean isAttachmentDetail() {
        return attachmentDetail;
    }

    public int getAttachmentLength() {
        return attachmentLength;
    }

    public void parseParameter(Map<String, String> parameters) {
        // Boolean.TRUE.equals turns a missing value into false. Each call sets all four settings,
        // so any parameter left out returns to its default.
        invocationDetail = Boolean.TRUE.equals(ParameterParseUtil.getBoolean(parameters, "invocationDetail"));
        attachmentDetail = Boolean.TRUE.equals(ParameterParseUtil.getBoolean(parameters, "attachmentDetail"));
        Integer length = ParameterParseUtil.getInteger(parameters, "invocationLength");
        // Only null falls back to 1024. Any other integer is kept as given, including 0 and
        // negative numbers.
        invocationLength = length == null ? DEFAULT_DETAIL_LENGTH : length;
        length = ParameterParseUtil.getInteger(parameters, "attachmentLength");
        attachmentLength = length == null ? DEFAULT_DETAIL_LENGTH : length;
    }

    public String getCollectorName() {
        return "DubboProvider";
    }
}
