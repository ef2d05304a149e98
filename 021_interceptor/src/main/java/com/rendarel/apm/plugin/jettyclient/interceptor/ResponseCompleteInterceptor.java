/*
 * Finishes tracing of a Jetty client exchange when its response completes. onFinally reads the
 * attachment map that SendInterceptor stored on the request and tags the span with the response
 * status. It reports the failure only when args[0] holds one, and reports response close and
 * status code whether or not there was a failure. It then finishes the span and clears the
 * attachment so later completion calls skip it.
 */
package com.rendarel.apm.plugin.jettyclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jettyclient.JettyClientUtils;

import java.util.Map;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.client.api.Request;

public class ResponseCompleteInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object instance, Object[] args, String className,
        String methodName) {
        return new Object[0];
    }
    
    @Override
    public void onFinally(Object instance, Object[] args, Object result,
        String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                final HttpExchange exchange = (HttpExchange) instance;
                final Request req = JettyClientUtils.getRequest(exchange);
                if (req instanceof TransformAccess && ((TransformAccess) req).getLopsAttribute() != null) {
                    // For a 404 response the span gets the tag code = "404", and 404 is also
                    // passed to onStatusCodeAsync with the url.
                    int code = exchange.getResponse().getStatus();
                    Throwable failure = (Throwable) args[0];
                    String envId = exchange.getResponse().getHeaders().get(Headers.ENV_ID.getValue());
                     Map<String,Object> attachMap = (Map<String,Object>) ((TransformAccess) req).getLopsAttribute();
                     String url =(String) attachMap.get("url");
                     SpanEvent parent = (SpanEvent)attachMap.get("spanevent");
                     String traceId = null;
                     if(parent != null){
                         traceId = parent.getTraceId();
                         parent.addTag("code", String.valueOf(code));
                     }
                     // A null failure means a normal completion, and the span is then not marked
                     // as errored.
                     if (failure != null) {
                         TraceCollector.onError(parent,failure);
                         HttpClientCollector.onThrowableAsync(failure,attachMap,traceId);
                     }

                    HttpClientCollector.onResponseCloseAsync(envId, attachMap,traceId);
                    HttpClientCollector.onStatusCodeAsync(url,code,attachMap,traceId);
                    if (parent != null){
                        TraceCollector.onFinallySpanEvent(parent);
                    }
                    ((TransformAccess) req).setLopsAttribute(null);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed cast on an unexpected argument, is logged rather
            // than thrown into the client.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
    
    @Override
    public void onError(Object instance, Object[] args, Throwable t,
        String className, String methodName) {
    }
}
