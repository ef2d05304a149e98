/*
 * Reports the end of a traced request from the response stream side.
 * JDKHttpClientInterceptor.onFinally hands the stream returned by getInputStream or getErrorStream
 * the same map it attached to the connection, with the connection added under "connection". When
 * an intercepted method on that stream finishes, onFinally here reads the code and env id from
 * that connection, closes the span event and reports status and close. It then detaches the map
 * from both the connection and the stream. onStart and onError do no work.
 */
package com.rendarel.apm.plugin.jdkhttpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * jdk httpclient 关于inputstreamclient的拦截器
 */
public class InputStreamInterceptor implements Interceptor {

    @Override
    public void onError(Object object, Object[] params, Throwable throwable, String className, String methodName) {
    }

    @Override
    public Object[] onStart(Object object, Object[] params, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onFinally(Object object, Object[] params, Object result, String className, String methodName) {

        try {
            if (!checkType(object)) {
                return;
            }
            Object lopsAttribute = ((TransformAccess) object).getLopsAttribute();
            if (lopsAttribute == null) {
                return;
            }
            Map map = (Map) lopsAttribute;
            // Put in the map by JDKHttpClientInterceptor.onFinally when this stream was returned.
            Object connectionObject = map.get("connection");
            Object spanEventObject = map.get("spanevent");
            String eventId = null;
            String envId = null;
            // Reporting needs the connection to still hold its attribute, and
            // DisconnectInterceptor and this method each clear it after reporting, so whichever
            // runs first reports and the other skips; when this test fails, only the stream's own
            // attribute is cleared.
            if (connectionObject != null && connectionObject instanceof HttpURLConnection
                && (connectionObject instanceof TransformAccess)
                && (((TransformAccess) connectionObject).getLopsAttribute() != null)) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) connectionObject;
                // Stays 0, with envId null, when reading the response throws.
                int code = 0;
                try {
                    code = httpURLConnection.getResponseCode();
                    envId = httpURLConnection.getHeaderField(Headers.ENV_ID.getValue());
                } catch (Exception e) {//do nothing, don't log
                }
                String requestUri = httpURLConnection.getURL().toString();
                // For a URL that is not collected, both the connection and the stream keep their
                // attributes.
                if (!HttpClientCollector.checkUrlCollectStatsAsync(map)) {
                    return;
                }
                if (spanEventObject != null && spanEventObject instanceof SpanEvent) {
                    SpanEvent spanEvent = (SpanEvent) spanEventObject;
                    spanEvent.addTag("code", String.valueOf(code));
                    // The trace id, not the event id, is what the collector calls receive as
                    // eventId.
                    eventId = spanEvent.getTraceId();
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
                HttpClientCollector.onStatusCodeAsync(requestUri, code, map, eventId);
                // Clearing the connection attribute here is what prevents a second report of the
                // same request.
                HttpClientCollector.onResponseCloseAsync(envId, map, eventId);
                ((TransformAccess) connectionObject).setLopsAttribute(null);
            }
            ((TransformAccess) object).setLopsAttribute(null);
        } catch (Exception e) {LogFactory.getLogger().log(Level.SEVERE, "", e);}
    }

    /**
     * Same test as DisconnectInterceptor.isEnable; it guarantees the Map cast in onFinally.
     */
    private boolean checkType(Object object) {
        return HttpClientCollector.INSTANCE.isEnable() && (object instanceof TransformAccess)
            && (((TransformAccess) object).getLopsAttribute() != null)
            && (((TransformAccess) object).getLopsAttribute() instanceof Map);
    }
}
