/*
 * Finishes the span of an async HTTP request whose handler was cancelled. onFinally reads the
 * per-request map stored on the target and tags the span with a cancelled status. It closes the
 * request in either the Elasticsearch collector or the generic HTTP client collector, optionally
 * adds route pool info, and then reports the span. Unlike the failure path, the span is not
 * flagged as an error and no exception is recorded.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.PoolInfoUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;

import java.util.Map;

public class HandlerCancelInterceptor implements Interceptor {
    private static final String STATUS = "Status";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // The span sits in this map under "spanevent", as put there by
                // RequestConnectionInterceptor; the map is used without a null check, so a missing
                // map ends in the catch block.
                Map<String, Object> objectMap = (Map<String, Object>) ((TransformAccess) target).getLopsAttribute();

                SpanEvent spanEvent = (SpanEvent) objectMap.get("spanevent");
                if (spanEvent != null) {
                    String status = "Exception cancelled.";
                    spanEvent.addTag(STATUS, status);

                    Boolean isInEs = (Boolean) objectMap.get("isInEs");
                    // A null flag counts as false, so only requests marked as Elasticsearch calls
                    // go to the Elasticsearch collector; the generic collector is called with a
                    // null first argument.
                    if (isInEs != null && isInEs) {
                        EsRestClientCollector.httpclientOnResponseCloseAsync(objectMap, spanEvent.getTraceId());
                    } else {
                        HttpClientCollector.onResponseCloseAsync(null, objectMap, spanEvent.getTraceId());
                    }

                    if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
                        PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, target, false);
                    }

                    // Reporting comes last, so the status tag and pool info are already on the
                    // span when it is finished.
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
