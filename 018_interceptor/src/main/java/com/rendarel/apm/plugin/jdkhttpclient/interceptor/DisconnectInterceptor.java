/*
 * Reports the end of a traced request when an intercepted method on the connection finishes.
 * onFinally reads the map that JDKHttpClientInterceptor attached to the connection during connect,
 * and takes the response code and env id header from it. It then closes the stored span event and
 * reports status and close to HttpClientCollector. Last, it detaches the map, so a later hook on
 * the same connection finds nothing to report. onStart and onError do no work.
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

public class DisconnectInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object thisObject, Object[] objects, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] objects, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] params, Object result, String className, String methodName) {

        try {
            if (!isEnable(object)) {
                return;
            }
            Object lopsAttribute = ((TransformAccess) object).getLopsAttribute();
            if (lopsAttribute == null) {
                return;
            }
            Map map = (Map) lopsAttribute;
            Object spanEventObject = map.get("spanevent");
            String eventId = null;
            // The target is cast to HttpURLConnection; any other type throws here, and the outer
            // catch logs it.
            HttpURLConnection httpURLConnection = (HttpURLConnection) object;
            // code stays 0 and envId stays null when reading the response throws, so the span is
            // still closed with a code tag of "0".
            int code = 0;
            String envId = null;
            try {
                code = httpURLConnection.getResponseCode();
                envId = httpURLConnection.getHeaderField(Headers.ENV_ID.getValue());
            } catch (Exception e) {/*do nothing, don't log */}
            String requestUri = httpURLConnection.getURL().toString();
            // For a URL that is not collected this returns without detaching the map.
            if (!HttpClientCollector.checkUrlCollectStatsAsync(map)) {
                return;
            }
            if (spanEventObject != null && spanEventObject instanceof SpanEvent) {
                SpanEvent spanEvent = (SpanEvent) spanEventObject;
                spanEvent.addTag("code", String.valueOf(code));
                // eventId receives the trace id, which both collector calls below take as their
                // last argument.
                eventId = spanEvent.getTraceId();
                TraceCollector.onFinallySpanEvent(spanEvent);
            }
            HttpClientCollector.onStatusCodeAsync(requestUri, code, map, eventId);
            // Detaching after reporting makes InputStreamInterceptor skip this connection if it
            // runs later; an exception before this point leaves the map attached and is logged at
            // SEVERE.
            HttpClientCollector.onResponseCloseAsync(envId, map, eventId);
            ((TransformAccess) object).setLopsAttribute(null);
        } catch (Exception e) {LogFactory.getLogger().log(Level.SEVERE, "", e);}
    }

    /**
     * True only when collection is on and the object carries a Map attribute, so the Map cast in
     * onFinally cannot fail.
     */
    private boolean isEnable(Object object) {
        return HttpClientCollector.INSTANCE.isEnable() && (object instanceof TransformAccess)
            && (((TransformAccess) object).getLopsAttribute() != null)
            && (((TransformAccess) object).getLopsAttribute() instanceof Map);
    }
}
