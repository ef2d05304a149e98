/*
 * Finishes tracing for a request once its response completes, working in onFinally of an
 * intercepted HttpExchange method. It reads the status code and the env-id header from the
 * response, and the context map that SendInterceptor stored on the request. It tags the span with
 * the status. If the collector accepts the context, it reports any failure, the response close and
 * the status code, finishes the span and clears the request's attribute. Without a failure in
 * args[0] this is the only path that finishes the span.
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

public class ResponseCompleteInterceptor implements Interceptor
{

    private static final Logger LOG = LogFactory.getLogger();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName)
    {
        return new Object[0];
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName)
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName)
    {
        try
        {
            if (!HttpClientCollector.INSTANCE.isEnable())
            {
                return;
            }
            LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==ResponseCompleteInterceptor onFinally==");
            HttpExchange httpExchange = (HttpExchange) object;
            HttpRequest request = JettyClientUtils.getRequest(httpExchange);
            // Returns when no context is present, either because SendInterceptor skipped the
            // request or because RequestCompleteInterceptor already finished and cleared it.
            if (request == null || !(request instanceof TransformAccess) || ((TransformAccess) request).getLopsAttribute() == null) {
                return;
            }

            // A status of 404, for example, becomes the span tag "code" = "404" below.
            int code = httpExchange.getResponse().getStatus();
            // Unlike RequestCompleteInterceptor, this path continues when the failure is null and
            // reports the failure only if one exists.
            Throwable failure = (Throwable) args[0];
            String envId = httpExchange.getResponse().getHeaders().get(Headers.ENV_ID.getValue());
            Map<String, Object> context = (Map<String, Object>) ((TransformAccess) request).getLopsAttribute();
            String url = (String) context.get("url");
            SpanEvent spanEvent = (SpanEvent) context.get("spanevent");
            String traceId = null;
            if (spanEvent != null) {
                traceId = spanEvent.getTraceId();
                spanEvent.addTag("code", String.valueOf(code));
            }

            // When the collector declines the context, nothing is reported and the attribute is
            // left in place.
            if (HttpClientCollector.checkUrlCollectStatsAsync(context))
            {
                if (failure != null)
                {
                    TraceCollector.onError(spanEvent, failure);
                    HttpClientCollector.onThrowableAsync(failure, context, traceId);
                }
                HttpClientCollector.onResponseCloseAsync(envId, context, traceId);
                HttpClientCollector.onStatusCodeAsync(url, code, context, traceId);
                if (spanEvent != null)
                {
                    LOG.log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==ResponseCompleteInterceptor onFinallySpanEvent==");
                    TraceCollector.onFinallySpanEvent(spanEvent);
                }
                ((TransformAccess) request).setLopsAttribute(null);
                return;
            }
            return;

        }
        catch (Exception e)
        {
            // Exceptions are logged at FINE and not rethrown, so the Jetty call is not disturbed.
            LogFactory.getLogger().log(JettyClientUtils.LOG_LEVEL, "", e);
        }
    }
}
