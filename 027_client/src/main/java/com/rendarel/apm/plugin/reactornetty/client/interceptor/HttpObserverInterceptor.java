/*
 * Works on two kinds of reactor-netty client callbacks. For onStateChange with state CONFIGURED it
 * copies the attribute map from the observer's first field onto the HttpClientRequest and writes
 * identity, trace, OpenTelemetry, global trace id, transaction name and user flag headers from it.
 * For any other intercepted method it reads the map stored on args[1], starts async client
 * statistics for the URL, resets the span's start time, and stores a new map on both args[1] and
 * args[0]. Exceptions from either path are logged and swallowed.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reactor.netty.ConnectionObserver;
import reactor.netty.http.client.HttpClientRequest;

/**
 * 修改头信息,将TraceId等传递到下一个服务
 */
public class HttpObserverInterceptor implements Interceptor {

    private static final Logger LOGGER = LogFactory.getLogger();

    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            if (!HttpClientCollector.INSTANCE.isEnable()) {
                return null;
            }

            if ("onStateChange".equals(methodName)) {
                onStateChange(obj, args);
            } else {
                // 获取之前保存的attr,用于产生span
                if (args[1] == null || !(args[1] instanceof TransformAccess) || args[0] == null || !(args[0] instanceof TransformAccess)) {
                    return null;
                }

                // The map on args[1] must hold url and method; gtraceId, userFlag, policyId and
                // txName may be absent and are then carried over as null.
                Object attr = ((TransformAccess) args[1]).getLopsAttribute();
                if (attr == null) {
                    return null;
                }

                Map<String, Object> map = (Map<String, Object>) attr;
                SpanEvent spanEvent = (SpanEvent) map.get("spanevent");

                String url = (String) map.get("url");
                // url must be absolute: a value without a scheme, such as "/", makes the URL
                // constructor throw, the catch below logs it, and no new map is stored.
                URL netUrl = new URL(url);
                String host = netUrl.getProtocol() + "://" + netUrl.getAuthority();
                String method = (String) map.get("method");
                String gtraceId = (String) map.get("gtraceId");
                String userFlag = (String) map.get("userFlag");
                String policyId = (String) map.get("policyId");
                List<String> txName = (List<String>) map.get("txName");

                // Both start times are read before onStartAsync and then overwrite the span's
                // start, so the span is timed from this point.
                long startTime = System.currentTimeMillis();
                long nanoTime  = System.nanoTime();
                // 产生相应的attr，以供在close至error中使用
                Map<String, Object> newMap = HttpClientCollector.onStartAsync(
                        host, url, method, WebContainerType.ReactorNetty.name());

                // An empty map from onStartAsync means no stats for this request; nothing is
                // stored and the old map on args[1] stays where it is.
                if (!newMap.isEmpty()) {
                    if (spanEvent != null) {
                        spanEvent.setStartTime(startTime);
                        spanEvent.setStartNanoTime(nanoTime);

                        spanEvent.addTag("url", url);
                        spanEvent.addTag("httpMethod", method);

                        // policyId is copied only together with a span event, while gtraceId,
                        // txName, userFlag and url are copied in every case.
                        newMap.put("spanevent", spanEvent);
                        newMap.put("policyId", policyId);

                        Span span = spanEvent.getOtelSpan();
                        TraceCollector.addOtelAttribute(span, "http.method", method);
                        TraceCollector.addOtelAttribute(span, "http.url", url);
                    }
                    newMap.put("gtraceId", gtraceId);
                    newMap.put("txName", txName);
                    newMap.put("userFlag", userFlag);
                    // After url, the same map instance, not a copy, goes on both args[1] and
                    // args[0], so a change made through one is seen through the other.
                    newMap.put("url", url);

                    ((TransformAccess) args[1]).setLopsAttribute(newMap);
                    ((TransformAccess) args[0]).setLopsAttribute(newMap);
                }
            }
        } catch (Exception e) {
            // Errors such as a bad URL or an unexpected attribute type are logged at SEVERE and
            // never reach the intercepted method; onStart always returns null.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return null;
    }

    /**
     * args[0] is expected to be the request and args[1] the new ConnectionObserver.State; every
     * state other than CONFIGURED is ignored.
     */
    private void onStateChange(Object obj, Object[] args) {
        ConnectionObserver.State newState = (ConnectionObserver.State) args[1];
        if (newState == ConnectionObserver.State.CONFIGURED) {
            if (!(args[0] instanceof TransformAccess)) {
                return;
            }
            if (!(obj instanceof AttributeAccess)) {
                return;
            }

            Object[] objs = ((AttributeAccess) obj).getLopsFileds();
            // The observer's first field must take attributes, and args[0] must be an
            // HttpClientRequest; otherwise no header is written at all.
            if (objs[0] == null || !(objs[0] instanceof TransformAccess) || !(args[0] instanceof HttpClientRequest)) {
                return;
            }

            HttpClientRequest request = (HttpClientRequest) args[0];
            // Identity headers are added before the map is checked, so a request with no stored
            // map still carries env id, domain id and domain type.
            request.header(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
            request.header(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
            request.header(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));

            Object objct = ((TransformAccess) objs[0]).getLopsAttribute();
            if(objct == null) {
                return;
            }
            ((TransformAccess)args[0]).setLopsAttribute(objct);
            // The map was just shared with the request, the same instance, before any header is
            // taken from it.
            Map<String, Object> map = (Map<String, Object>) objct;

            SpanEvent spanEvent = (SpanEvent) map.get("spanevent");

            if(spanEvent != null) {
                request.header(Headers.TRACE_ID.getValue(), spanEvent.getTraceId());
                // This path uses getNextSpanId, whereas HttpClientOperationsIpcInterceptor calls
                // generateNextSpanId.
                request.header(Headers.SPAN_ID.getValue(), spanEvent.getNextSpanId());
                request.header(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
                if (spanEvent.hasSamplingPolicy()) {
                    request.header(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
                }
                Map<String, String> headers = new HashMap<>();
                TraceCollector.injectHeader(headers, spanEvent.getOtelSpan());
                if (!headers.isEmpty()) {
                    // OpenTelemetry headers use addHeader, which appends to an existing header of
                    // that name, while the other headers use header, which replaces it.
                    headers.forEach((k,v)->request.addHeader(k,v));
                }
            }

            // Each of these optional values adds its header only when non-null; txName must also
            // be non-empty and is joined with ",".
            String gtraceId = (String) map.get("gtraceId");
            String userFlag = (String) map.get("userFlag");
            List<String> txName = (List<String>) map.get("txName");

            if(gtraceId != null) {
                request.header(Headers.GTRACE_ID.getValue(), gtraceId);
            }

            if(txName != null && txName.size() > 0) {
                request.header(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
            }

            if(userFlag != null) {
                request.header(Headers.USER_FLAG.getValue(), userFlag);
            }
        }
    }

    public void onError(Object obj, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {

    }


}
