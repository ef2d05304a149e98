/*
 * Finishes the span of an async HTTP request whose handler reported a failure. It reads the
 * per-request map stored on the target, marks the span as an error with a failed status, and
 * records the exception. It closes the request in the Elasticsearch collector or the generic HTTP
 * collector, optionally adds route pool info, and then records the error in TraceCollector before
 * reporting the span. The exception is taken from the intercepted method's first argument.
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

public class HandlerFailedInterceptor implements Interceptor {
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
                Map<String, Object> objectMap = (Map<String, Object>) ((TransformAccess) target).getLopsAttribute();
                SpanEvent spanEvent = (SpanEvent) objectMap.get("spanevent");
                if (spanEvent != null) {
                    // args[0] is cast to Exception; an argument that is not an Exception throws
                    // ClassCastException, which is caught and logged below, and the span is then
                    // not reported.
                    Exception e = (Exception) args[0];

                    String status = "Exception failed";
                    spanEvent.addTag(STATUS, status);
                    spanEvent.setSpanError(true);

                    Boolean isInEs = (Boolean) objectMap.get("isInEs");
                    // Each collector gets its error call before its close call, so the failure is
                    // recorded against the request before the request is ended.
                    if (isInEs != null && isInEs) {
                        EsRestClientCollector.httpclientOnError(objectMap, spanEvent.getTraceId());
                        EsRestClientCollector.httpclientOnResponseCloseAsync(objectMap, spanEvent.getTraceId());
                    } else {
                        HttpClientCollector.onThrowableAsync(e, objectMap, spanEvent.getTraceId());
                        HttpClientCollector.onResponseCloseAsync(null, objectMap, spanEvent.getTraceId());
                    }

                    if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
                        PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, target, false);
                    }

                    // onError runs before onFinallySpanEvent so the exception is attached to the
                    // span before the span is reported.
                    TraceCollector.onError(spanEvent, e);

                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
