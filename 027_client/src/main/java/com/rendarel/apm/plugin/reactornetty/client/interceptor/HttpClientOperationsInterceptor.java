/*
 * Hooks the client's inbound message handling, the onInboundNext method, to finish the request
 * span once the response arrives. For an HttpResponse it reads the attribute map on the operations
 * object (keys spanevent, url, method), strips tracing headers from the response, tags and ends
 * the span, and reports response close and status code. For a LastHttpContent it may put the
 * request span's parent on the thread for the length of the call, and a thread-local flag tells
 * onFinally whether to take it off again.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.opentelemetry.api.trace.Span;

import java.util.Map;

public class HttpClientOperationsInterceptor implements Interceptor{

    // 标记onStart中是否设置了线程上的spanEvent，需要在onFinally中清理
    private static final ThreadLocal<Boolean> NEED_CLEAN_THREAD_LOCAL = new ThreadLocal<>();

    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        if (!HttpClientCollector.INSTANCE.isEnable()) {
            return null;
        }

        if("onInboundNext".equals(methodName)){
            // 每次请求开始的时候，NEED_CLEAN_THREAD_LOCAL的值都应该清空
            NEED_CLEAN_THREAD_LOCAL.remove();

            // Only the response head gets here; the map is not cleared from obj, so later messages
            // of the same exchange still find it.
            if(args[1] instanceof HttpResponse && obj instanceof TransformAccess){
                Object attr = ((TransformAccess)obj).getLopsAttribute();
                if(attr == null){
                    return null;
                }
                Map<String, Object> map = (Map<String, Object>) attr;
                SpanEvent spanEvent = (SpanEvent) map.get("spanevent");

                String url = (String) map.get("url");

                HttpResponse response = (HttpResponse) args[1];
                int statusCode = response.status().code();
                // The env id is read before the headers are removed, because onResponseCloseAsync
                // below needs it.
                String envId = response.headers().get(Headers.ENV_ID.getValue());

                // remove headers
                response.headers().remove(Headers.ENV_ID.getValue());
                response.headers().remove(Headers.TRACE_ID.getValue());
                response.headers().remove(Headers.GTRACE_ID.getValue());

                // The three headers are already stripped at this point, so they are removed even
                // when stats for this URL are skipped and the method returns early.
                if (!HttpClientCollector.checkUrlCollectStatsAsync(map)) {
                    return null;
                }
                String traceId = null;
                // Without a span event, traceId stays null and only the two async stats calls
                // below run.
                if (spanEvent != null) {
                    traceId = spanEvent.getTraceId();

                    // The status code goes on the agent span as tag code and on the OpenTelemetry
                    // span as http.status_code; http.method and http.url are then set from the map
                    // before the span is ended.
                    spanEvent.addTag("code", String.valueOf(statusCode));
                    TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(), "http.status_code", String.valueOf(statusCode));

                    // 补充设置http.method和http.url字段
                    Span span = spanEvent.getOtelSpan();
                    TraceCollector.addOtelAttribute(span, "http.method", map.get("method"));
                    TraceCollector.addOtelAttribute(span, "http.url", url);

                    TraceCollector.onFinallySpanEvent(spanEvent);
                }

                // close http response
                HttpClientCollector.onResponseCloseAsync(envId, map, traceId);
                // statistics status code
                HttpClientCollector.onStatusCodeAsync(url, statusCode, map, traceId);
            }else if(args[1] instanceof LastHttpContent && obj instanceof TransformAccess){
                // 线程上没有spanEvent时，将其设置为父spanEvent
                if(TraceCollector.getThreadLocal() == null){
                    // Runs only when the thread has no span event yet, so an existing one is never
                    // replaced; the same stats check as the response branch gates it.
                    Object attr = ((TransformAccess)obj).getLopsAttribute();
                    if(attr == null){
                        return null;
                    }
                    Map<String, Object> map = (Map<String, Object>) attr;

                    if (!HttpClientCollector.checkUrlCollectStatsAsync(map)) {
                        return null;
                    }

                    SpanEvent spanEvent = (SpanEvent) map.get("spanevent");
                    if(spanEvent != null){
                        // The parent of the request span, not the span itself, becomes the
                        // thread's span while this call runs; the flag tells onFinally that it
                        // must reset it.
                        TraceCollector.setSpanEvent(spanEvent.getParent());

                        NEED_CLEAN_THREAD_LOCAL.set(true);
                    }
                }
            }
        }

        return null;
    }

    public void onError(Object obj, Object[] args, Throwable throwable, String className, String method) {

    }

    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {
        // The thread's span is reset only when the flag shows onStart installed one, so a span set
        // by other code stays; the flag itself is only reset by the remove at the next
        // onInboundNext.
        if (HttpClientCollector.INSTANCE.isEnable() && "onInboundNext".equals(methodName)) {
            if (args[1] instanceof LastHttpContent && obj instanceof TransformAccess) {
                // onStart中设置了spanEvent时，在这里清理
                if(NEED_CLEAN_THREAD_LOCAL.get() != null && NEED_CLEAN_THREAD_LOCAL.get()){
                    // 请求结束，将netty线程上TraceCollector的spanEvent置为null
                    TraceCollector.setSpanEvent(null);
                }
            }
        }
    }

}
