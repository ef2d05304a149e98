/*
 * Handles a failed client subscription: takes the attribute map from the subscriber's first field,
 * ends its span with the Throwable in args[0] recorded as the error, and reports the error and a
 * response close to the async client statistics. All of this runs in onStart, which always returns
 * null; onError and onFinally do nothing.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.Map;

/**
 * 处理http请求的异常，结束对应的span并统计错误
 *
 */
public class TcpClientSubscriberInterceptor implements Interceptor{

    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        if (!HttpClientCollector.INSTANCE.isEnable()) {
            return null;
        }

        // obj must give field access and its field 0 must take attributes holding a map; otherwise
        // nothing happens.
        if(obj instanceof AttributeAccess){
            Object[] objs = ((AttributeAccess) obj).getLopsFileds();
            if(objs[0] != null && objs[0] instanceof TransformAccess){
                TransformAccess sink = (TransformAccess) objs[0];
                if(sink != null){
                    Object attr = sink.getLopsAttribute();
                    if(attr != null){
                        Map<String, Object> map = (Map<String, Object>) attr;
                        SpanEvent spanEvent = (SpanEvent) map.get("spanevent");
                        // args[0] is taken as the Throwable; a value of another type fails the
                        // cast.
                        Throwable throwable = (Throwable) args[0];

                        // The map is read but not cleared, and this check comes before any span
                        // work, so for a URL excluded from stats the span is left unended here.
                        if (!HttpClientCollector.checkUrlCollectStatsAsync(map)) {
                            return null;
                        }

                        String traceId = null;
                        if (spanEvent != null) {
                            traceId = spanEvent.getTraceId();

                            // The error is put on the span before the span is ended; without a
                            // span, traceId stays null for the calls below.
                            TraceCollector.onError(spanEvent, throwable);
                            TraceCollector.onFinallySpanEvent(spanEvent);
                        }

                        // Error stats come first, then the response close with a null env id,
                        // since no response header is available to read one from.
                        HttpClientCollector.onThrowableAsync(throwable, map, traceId);

                        // close http response
                        HttpClientCollector.onResponseCloseAsync(null, map, traceId);
                    }
                }
            }
        }

        return null;
    }

    public void onError(Object obj, Object[] args, Throwable throwable, String className, String methodName) {

    }

    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {

    }

}
