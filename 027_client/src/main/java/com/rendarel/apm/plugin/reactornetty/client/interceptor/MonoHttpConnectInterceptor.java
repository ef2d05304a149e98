/*
 * Starts an HTTP client span when a reactor-netty connect is intercepted, then stores it with the
 * caller's thread-local trace values in a map set as the attribute of the request configuration.
 * The configuration is the intercepted object's first non-null accessed field; unless it
 * implements TransformAccess, nothing is recorded. The span is detached from the current thread
 * right after it starts, so whatever later reads the attribute has to finish it. Only onStart does
 * work; onError and onFinally are empty.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import io.netty.handler.codec.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the client span on the subscribing thread and leaves it, with the caller's trace values,
 * in the request configuration's attribute; HttpClientHandlerInterceptor takes it from there.
 */
public class MonoHttpConnectInterceptor implements Interceptor {

    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            // Returns at once when HTTP client collection is off, or when the intercepted object
            // exposes no fields.
            if (!HttpClientCollector.INSTANCE.isEnable() || !(obj instanceof AttributeAccess)) {
                return null;
            }
            Object[] fields = ((AttributeAccess) obj).getLopsFileds();
            // Field 0 is preferred and field 1 is the fallback. If both are null, the instanceof
            // check below returns early.
            Object config = fields[0] != null ? fields[0] : fields[1];
            if (!(config instanceof TransformAccess)) {
                return null;
            }
            // Stays null when the configuration exposes no fields or its field 1 is not a netty
            // HttpMethod. The span is then started without a method.
            String httpMethod = null;
            if (config instanceof AttributeAccess) {
                // The configuration's field 1 is its method.
                Object method = ((AttributeAccess) config).getLopsFileds()[1];
                if (method instanceof HttpMethod) {
                    httpMethod = ((HttpMethod) method).name();
                }
            }
            SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                    HttpClientType.Nettyclient.name(), httpMethod, OtelSpanKind.CLIENT.name());
            // The span is finished on the netty thread when the response head arrives.
            TraceCollector.onFinally(false);

            // The keys are the names the attribute's reader looks up. spanevent and policyId are
            // present only when onStart returned a span. The three thread-local values are always
            // copied.
            Map<String, Object> map = new HashMap<>();
            if (spanEvent != null) {
                // HttpObserverInterceptor sends this id as the callee's span id.
                spanEvent.generateNextSpanId();
                map.put("spanevent", spanEvent);
                map.put("policyId", spanEvent.getPolicyId());
            }
            map.put("gtraceId", TraceCollector.getVirtualTraceId());
            map.put("userFlag", TraceCollector.getUserFlag());
            map.put("txName", TransactionCollector.getTxName());
            ((TransformAccess) config).setLopsAttribute(map);
        } catch (Exception e) {
            // Any failure, such as a fields array with fewer than two entries, is logged here and
            // does not reach the intercepted call.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        // Always returns null, whether or not the span was recorded.
        return null;
    }

    public void onError(Object obj, Object[] args, Throwable throwable, String className, String methodName) {

    }

    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {

    }
}
