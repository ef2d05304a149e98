/*
 * Stamps outgoing Apache async HTTP requests with identity and tracing headers after the
 * intercepted method has built the request. onFinally takes the built HttpRequest from the
 * method's result. It looks up the span stored on the target under "spanevent", the key
 * RequestConnectionInterceptor writes, and passes both to setHeaders. Environment, domain and
 * domain-type headers are written on every enabled call. Trace, span, source-event, policy and
 * OpenTelemetry headers are written only when a span is present, and the global trace id and user
 * flag only when they are non-blank. Any exception is logged at SEVERE and swallowed, so the
 * request itself goes on.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class GenerateRequestInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // Nothing is captured before the call; all work happens on the returned request in
        // onFinally.
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                // The intercepted method's return value is the request to decorate; any other type
                // throws ClassCastException, which the catch below logs.
                HttpRequest httpRequest = (HttpRequest) result;
                // Null when no span was started for this call; setHeaders then writes only the
                // identity headers and the optional global trace id and user flag.
                SpanEvent spanEvent = (SpanEvent) TransformAccessUtils.getFromLopsAttributeMap(target, "spanevent");
                setHeaders(spanEvent, httpRequest);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    private void setHeaders(SpanEvent spanEvent, HttpRequest httpRequest) {
        // addHeader appends rather than replaces, so each identity header is removed first to
        // leave exactly one value: a request that already carries an env-id header ends up with
        // only the configured one.
        Header[] envIdHeaders = httpRequest.getHeaders(Headers.ENV_ID.getValue());
        if (envIdHeaders != null && envIdHeaders.length > 0) {
            httpRequest.removeHeaders(Headers.ENV_ID.getValue());
        }
        httpRequest.addHeader(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));

        Header[] domainIdHeaders = httpRequest.getHeaders(Headers.DOMAIN_ID.getValue());
        if (domainIdHeaders != null && domainIdHeaders.length > 0) {
            httpRequest.removeHeaders(Headers.DOMAIN_ID.getValue());
        }
        httpRequest.addHeader(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));

        Header[] domainTypeHeaders = httpRequest.getHeaders(Headers.DOMAIN_TYPE.getValue());
        if (domainTypeHeaders != null && domainTypeHeaders.length > 0) {
            httpRequest.removeHeaders(Headers.DOMAIN_TYPE.getValue());
        }
        httpRequest.addHeader(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));

        // The five trace-related headers are cleared as a group only when a trace-id header
        // already exists, and are then rewritten from this span.
        if (spanEvent != null) {
            // A fresh span id is taken from the span for each outgoing request, while the trace id
            // is carried over unchanged.
            String spanId = spanEvent.generateNextSpanId();
            String traceId = spanEvent.getTraceId();
            Header[] traceHeaders = httpRequest.getHeaders(Headers.TRACE_ID.getValue());
            if (traceHeaders != null && traceHeaders.length > 0) {
                httpRequest.removeHeaders(Headers.TRACE_ID.getValue());
                httpRequest.removeHeaders(Headers.SPAN_ID.getValue());
                httpRequest.removeHeaders(Headers.SOURCE_EVENT_ID.getValue());
                httpRequest.removeHeaders(Headers.POLICY_ID.getValue());
                httpRequest.removeHeaders(Headers.OTEL_HEADER.getValue());
            }
            httpRequest.addHeader(Headers.TRACE_ID.getValue(), traceId);
            httpRequest.addHeader(Headers.SPAN_ID.getValue(), spanId);
            httpRequest.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
            httpRequest.addHeader(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());

            // 向请求中注入 otel header
            Map<String, String> otelHeaderMap = new HashMap<>();
            // TraceCollector fills the map with the OpenTelemetry propagation headers for this
            // span; an empty map adds nothing to the request.
            TraceCollector.injectHeader(otelHeaderMap, spanEvent.getOtelSpan());
            if (!otelHeaderMap.isEmpty()) {
                otelHeaderMap.forEach((k, v) -> httpRequest.addHeader(k, v));
            }
        }

        // The global trace id and user flag are appended without a prior removal and are skipped
        // when blank.
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            httpRequest.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
        }

        String userFlag = TraceCollector.getUserFlag();
        if (!StringUtils.isBlank(userFlag)) {
            httpRequest.addHeader(Headers.USER_FLAG.getValue(), userFlag);
        }

    }
}
