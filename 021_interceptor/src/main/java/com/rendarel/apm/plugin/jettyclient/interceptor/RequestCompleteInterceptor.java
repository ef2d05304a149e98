/*
 * Finishes tracing of a Jetty client exchange that completed with a failure. onFinally treats the
 * instance as the HttpExchange and args[0] as the failure. The work happens only when the
 * collector is enabled, the request still holds the attachment map stored by SendInterceptor, and
 * the failure is non-null. It then marks the span as errored, reports the throwable and the
 * response close asynchronously, finishes the span and clears the attachment.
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

public class RequestCompleteInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object instance, Object[] args, String className,
        String methodName) {
        return new Object[0];
    }
    
    @Override
    public void onFinally(Object instance, Object[] args, Object result,
        String className, String methodName) {
        try {
            if(HttpClientCollector.INSTANCE.isEnable()) {
                final HttpExchange exchange = (HttpExchange)instance;
                final Request req = JettyClientUtils.getRequest(exchange);
                Throwable failure = (Throwable) args[0];
                // A null attachment means the request was never traced or was already finished by
                // a completion interceptor, which clears it, so one request is not reported twice.
                if(req instanceof TransformAccess && ((TransformAccess) req).getLopsAttribute() != null) {
                    if(failure != null) {
                        String envId = exchange.getResponse().getHeaders().get(Headers.ENV_ID.getValue());
                        Map<String,Object> attachMap = ((Map<String,Object>)((TransformAccess) req).getLopsAttribute());
                        SpanEvent parent = (SpanEvent)attachMap.get("spanevent");
                        // SendInterceptor stores no span when TraceCollector.onStart returned
                        // null, so the trace id is then null and no span is finished.
                        String traceId = parent == null ? null : parent.getTraceId();
                        TraceCollector.onError(parent,failure);
                        HttpClientCollector.onThrowableAsync(failure, attachMap,traceId);
                        HttpClientCollector.onResponseCloseAsync(envId, attachMap,traceId);
                        if(parent != null){
                            TraceCollector.onFinallySpanEvent(parent);
                        }
                        ((TransformAccess) req).setLopsAttribute(null);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so the client's completion path is not interrupted.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
    
    @Override
    public void onError(Object instance, Object[] args, Throwable t,
        String className, String methodName) {
    }
}
