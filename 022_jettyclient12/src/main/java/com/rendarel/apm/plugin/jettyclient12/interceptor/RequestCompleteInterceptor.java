/*
 * Handles an intercepted HttpExchange method, doing all its work in onFinally and only when the
 * first argument holds a non-null Throwable. It reads the context map that SendInterceptor.onStart
 * stored on the request through setLopsAttribute and records the failure on the span. If the
 * collector accepts the context, it reports the throwable and the response close asynchronously,
 * finishes the span and clears the request's attribute. ResponseCompleteInterceptor returns early
 * when that attribute is null, so clearing it stops the same request from being reported twice.
 */
package com.rendarel.apm.plugin.jettyclient12.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jettyclient12.JettyClientUtils;

import java.util.Map;

import org.eclipse.jetty.client.transport.HttpExchange;
import org.eclipse.jetty.client.transport.HttpRequest;
import org.eclipse.jetty.client.transport.HttpResponse;

public class RequestCompleteInterceptor implements Interceptor
{

    private static final Logger LOG = LogFactory.getLogger();

    @SuppressWarnings("unchecked")
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName)
    {
        return new Object[0];
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName)
    {

    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName)
    {
        try
        {
            // Checked first, so nothing is cast or logged while HTTP client collection is
            // disabled.
            if (!HttpClientCollector.INSTANCE.isEnable())
            {
                return;
            }
            LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==RequestCompleteInterceptor onFinally==");
            HttpExchange httpExchange = (HttpExchange) object;
            HttpRequest request = JettyClientUtils.getRequest(httpExchange);
            // A non-Throwable in args[0] throws ClassCastException, which the catch below logs.
            Throwable failure = (Throwable) args[0];
            LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==RequestCompleteInterceptor onFinally==failure" + failure);
            // Stops when the request is missing or not TransformAccess, when there is no failure
            // (a normal completion), or when no context is stored, either because the request was
            // never traced or because another interceptor already finished it.
            if (!(request instanceof TransformAccess) || failure == null || ((TransformAccess) request).getLopsAttribute() == null)
            {
                return;
            }
            LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==RequestCompleteInterceptor onFinally==1");
            String envId = null;
            // The response can be null if the failure came before any response arrived; envId then
            // stays null.
            HttpResponse response = httpExchange.getResponse();
            if (response != null)
            {
                envId = response.getHeaders().get(Headers.ENV_ID.getValue());
            }
            Map<String, Object> context = (Map<String, Object>) ((TransformAccess) request).getLopsAttribute();
            SpanEvent spanEvent = (SpanEvent) context.get("spanevent");
            String traceId = spanEvent == null ? null : spanEvent.getTraceId();

            // This runs before the URL check, so the span gets the error even when stats
            // collection is skipped for this context.
            TraceCollector.onError(spanEvent, failure);
            // When this check fails, nothing else is reported, the span is not finished here, and
            // the context stays on the request.
            if (HttpClientCollector.checkUrlCollectStatsAsync(context))
            {
                HttpClientCollector.onThrowableAsync(failure, context, traceId);
                HttpClientCollector.onResponseCloseAsync(envId, context, traceId);
                if (spanEvent != null)
                {
                    LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==RequestCompleteInterceptor onFinallySpanEvent==");
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
                ((TransformAccess) request).setLopsAttribute(null);
                return;
            }
            else
            {
                LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==RequestCompleteInterceptor onFinally==2");
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged at FINE and not rethrown, so the intercepted Jetty call is not
            // disturbed.
            LogFactory.getLogger().log(JettyClientUtils.LOG_LEVEL, "", e);
        }

    }

}
