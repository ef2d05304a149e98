/*
 * Starts tracing of an outgoing Jetty client request before it is sent. onStart builds the target
 * URL from the HttpRequest in args[0], opens a client span and gets an attachment map from
 * HttpClientCollector.onStartAsync. It stores the url and span in that map and keeps the map on
 * the request through TransformAccess, so the request and response completion interceptors can
 * read and clear it later. It then adds identity and trace headers to the request for the
 * downstream service.
 */
package com.rendarel.apm.plugin.jettyclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.jettyclient.JettyClientUtils;

import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpRequest;

public class SendInterceptor implements Interceptor {
    
    @Override
    public Object[] onStart(Object instance, Object[] args, String className,
        String methodName) {
        try {
            // The instanceof check also rejects a null first argument.
            if(HttpClientCollector.INSTANCE.isEnable()&&(args[0] instanceof HttpRequest)) {
                HttpRequest req = (HttpRequest)args[0];
                // Only a request implementing TransformAccess can carry the attachment map, so
                // other requests are sent untraced.
                if(req instanceof TransformAccess) {
                    String scheme = req.getScheme();
                    String host = req.getHost();
                    int port = req.getPort();
                    String path = req.getPath();
                    String method = JettyClientUtils.getMethod(req);
                    String hostUrl = scheme+"://"+host+":"+port;
                    String url = hostUrl + path;
                    // 基于OpenTelemetry创建客户端Span
                    SpanEvent spanEvent = TraceCollector.onStart(className,methodName, HttpClientType.JettyClient.name(),method, OtelSpanKind.CLIENT.name());
                    TraceCollector.onFinally(false);
                    Map<String,Object> attachMap = HttpClientCollector.onStartAsync(hostUrl,url,method,HttpClientType.JettyClient.name());
                    attachMap.put("url",url);
                    // The span is stored only when one was created, and the completion
                    // interceptors treat a missing entry as no span.
                    if(spanEvent != null){
                        spanEvent.addTag("url",url);
                        spanEvent.addTag("httpMethod",method);
                        attachMap.put("spanevent", spanEvent);
                    }
                    ((TransformAccess) req).setLopsAttribute(attachMap);
                    setHeaders(req,spanEvent);
                    if (spanEvent != null) {
                        Span span = spanEvent.getOtelSpan();
                        TraceCollector.addOtelAttribute(span,"http.method",method);
                        TraceCollector.addOtelAttribute(span,"http.url",url);
                    }
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }
    
    @Override
    public void onFinally(Object instance, Object[] args, Object result,
        String className, String methodName) {
        
    }

    @Override
    public void onError(Object instance, Object[] args, Throwable t,
        String className, String methodName) {
    }
    
    /**
     * Identity headers for env, domain and domain type are added on every call. Trace, span,
     * source event and policy headers are added only when a span exists. The global trace id, user
     * flag and transaction names are added only when present and not blank or empty.
     */
    private void setHeaders(HttpRequest request, SpanEvent parent) {
        request.header(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
        request.header(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
        request.header(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
        if (parent != null) {
            String spanId = parent.generateNextSpanId();
            String traceId = parent.getTraceId();
            request.header(Headers.TRACE_ID.getValue(), traceId);
            request.header(Headers.SPAN_ID.getValue(), spanId);
            request.header(Headers.SOURCE_EVENT_ID.getValue(), parent.getEventId());
            if (parent.hasSamplingPolicy()) {
                request.header(Headers.POLICY_ID.getValue(), parent.getPolicyId());
            }
        }
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            request.header(Headers.GTRACE_ID.getValue(), gTraceId);
        }
        // 用户标记
        String userFlag = TraceCollector.getUserFlag();
        if (!StringUtils.isBlank(userFlag)) {
            request.header(Headers.USER_FLAG.getValue(), userFlag);
        }
        // 埋点名称
        List<String> txName = TransactionCollector.getTxName();
        // A null or empty list adds no header; otherwise the names are joined with commas into one
        // header value.
        if (txName != null && txName.size() > 0) {
            request.header(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
        }
    }

}
