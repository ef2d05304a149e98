/*
 * Writes tracing and identity headers into an outgoing request's HttpHeaders. onStart takes a
 * SpanEvent left on the headers object as its attribute, makes it the thread's current span, opens
 * a child span through TraceCollector.onStart, and writes trace id, next span id, event id,
 * policy, user flag, transaction names and OpenTelemetry propagation headers. onFinally then
 * clears the thread-local trace state and calls TraceCollector.onFinally.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 向请求头中注入trace id等信息
 *
 */
public class HttpClientOperationsIpcInterceptor implements Interceptor {


    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * Precondition: args[0] is an HttpHeaders or null; null fails the instanceof check below, any
     * other type fails this cast.
     */
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        HttpHeaders httpHeaders = (HttpHeaders) args[0];
        if(httpHeaders instanceof TransformAccess){
            // Clearing right after reading means each stored span leads to one injection, even if
            // this method runs again on the same headers.
            SpanEvent spanEvent = (SpanEvent) ((TransformAccess)httpHeaders).getLopsAttribute();
            // 取出后清空属性
            ((TransformAccess)httpHeaders).setLopsAttribute(null);

            if(spanEvent != null){
                // The stored span becomes the thread's span so TraceCollector.onStart creates the
                // client span under it; the variable is then replaced by that new span, which may
                // be null.
                TraceCollector.setSpanEvent(spanEvent);

                spanEvent = TraceCollector.onStart(className, methodName, HttpClientType.Nettyclient.name());
                if (spanEvent != null) {
                    spanEvent.setAsync(true);
                    // The value from generateNextSpanId is sent as SPAN_ID next to the trace id
                    // and this span's event id; the policy header is added only when the span has
                    // a sampling policy.
                    String nextSpanId = spanEvent.generateNextSpanId();
                    String traceId = spanEvent.getTraceId();
                    httpHeaders.set(Headers.TRACE_ID.getValue(), traceId);
                    httpHeaders.set(Headers.SPAN_ID.getValue(), nextSpanId);
                    httpHeaders.set(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
                    if (spanEvent.hasSamplingPolicy()) {
                        httpHeaders.set(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
                    }
                    // 自定义添加的header
                    String userFlag = TraceCollector.getUserFlag();
                    if(!StringUtils.isBlank(userFlag)){
                        httpHeaders.set(Headers.USER_FLAG.getValue(), userFlag);
                    }
                    //注入 transactionName
                    List<String> txName = TransactionCollector.getTxName();
                    // The names are joined with "," by StringUtils.joinTxList into one header; a
                    // null or empty list adds nothing.
                    if(txName != null && txName.size() > 0){
                        httpHeaders.set(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
                    }
                    Map<String, String> headers = new HashMap<>();
                    // TraceCollector fills a plain map with OpenTelemetry propagation headers,
                    // which are then copied with set, replacing any header of the same name.
                    TraceCollector.injectHeader(headers, spanEvent.getOtelSpan());
                    if (!headers.isEmpty()) {
                        headers.forEach((k,v)->httpHeaders.set(k,v));
                    }
                }

                // 存在虚拟traceId时注入全局traceId
                String gTraceId = TraceCollector.getVirtualTraceId();
                // The thread's virtual trace id only decides whether the header is sent; the value
                // written is the span's global trace id, and only when the child span exists.
                if(spanEvent != null && !StringUtils.isBlank(gTraceId)){
                    httpHeaders.set(Headers.GTRACE_ID.getValue(), spanEvent.getGlobalTraceId());
                }
                // The three identity headers are written whenever a span was stored on the
                // headers, even when TraceCollector.onStart returned null.
                httpHeaders.set(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
                httpHeaders.set(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
                httpHeaders.set(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
            }
        }

        return null;
    }


    public void onError(Object obj, Object[] args, Throwable throwable, String className, String method) {

    }

    @Override
    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {
        // Cleanup runs whether or not onStart found a span on the headers; an exception here is
        // logged at SEVERE and not rethrown, so it never reaches the intercepted call.
        try {
            if (HttpClientCollector.INSTANCE.isEnable() && args[0] instanceof TransformAccess) {
                // 清空线程上的全局traceId
                TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(null);

                // 清空自定义设置的header值
                TraceCollector.USER_FLAG_THREAD_LOCAL.set(null);
                TraceCollector.POLICY_ID_THREAD_LOCAL.set(null);

                TransactionCollector.clear();

                TraceCollector.onFinally(200);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }


}
