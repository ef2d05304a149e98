/*
 * Hooks the return of ServletApiRequest.startAsync to register a JettyAsyncRequestListener on the
 * request's async context. The listener's callback takes the RequestContext that
 * Jetty12Interceptor.saveAsyncDataToContext left on the ServletChannel and restores it into the
 * collectors. It then closes the request through JettyChannelRequestInterceptor.after with the
 * status of the supplied response. onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.jetty12.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.jetty12.url.JettyAsyncRequestListener;
import com.rendarel.apm.plugin.jetty12.url.utils.LogUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.AsyncContextState;
import org.eclipse.jetty.ee10.servlet.ServletChannel;
import org.eclipse.jetty.server.Request;

public class ServletApiRequestInterceptor implements Interceptor {

    public Object[] onStart(Object target, Object[] args, String className, String methodName) {

        return new Object[0];
    }

    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {

    }


    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        if (UrlStatsCollector.INSTANCE.isEnable()) {
            if (target instanceof AttributeAccess) {
                // 字段顺序与ServletApiRequestListener.getFields一致：_async、_servletChannel
                Object[] lopsFileds = ((AttributeAccess) target).getLopsFileds();
                // Both fields must have the expected runtime types and the channel must implement
                // TransformAccess; otherwise no listener is registered and this path never closes
                // the async request.
                if (lopsFileds[0] instanceof AsyncContextState && lopsFileds[1] instanceof TransformAccess && lopsFileds[1] instanceof ServletChannel) {
                    AsyncContextState asyncContext = (AsyncContextState) lopsFileds[0];
                    TransformAccess servletChannel = (TransformAccess) lopsFileds[1];
                    // The request is captured now and reused by the callback for headers, charset
                    // and path.
                    Request request = ((ServletChannel) servletChannel).getRequest();
                    JettyAsyncRequestListener listener = new JettyAsyncRequestListener((e) -> {
                        // The status and committed flag come from the event's supplied response at
                        // the moment the callback runs.
                        int status = ((HttpServletResponse) e.getSuppliedResponse()).getStatus();
                        boolean isCommited = e.getSuppliedResponse().isCommitted();
                        LogUtils.logWithThreadName(Jetty12Interceptor.LEVEL, "Jetty12Interceptor AsyncContext onComplete:" + status + ", committed:" + isCommited);
                        RequestContext attribute = (RequestContext) servletChannel.getLopsAttribute();
                        // A null attribute means nothing was saved or it was already consumed;
                        // loadAsyncDataFromContext resets it to null, so a repeated callback on
                        // the same channel does not close the request twice.
                        if (attribute != null) {
                            // State must be restored before after runs, because after reads the
                            // span, the error flags and the statistics from the collectors.
                            loadAsyncDataFromContext(servletChannel);
                            JettyChannelRequestInterceptor.after(request.getHeaders(), Request.getCharset(request), request.getHttpURI().getPath(), status);
                            LogUtils.logWithThreadName(Jetty12Interceptor.LEVEL, "Jetty12Interceptor after");
                        }
                    });
                    asyncContext.addListener(listener);
                }

            }
        }
    }

    /**
     * Mirrors Jetty12Interceptor.saveAsyncDataToContext on the current thread: each saved value
     * goes back into its collector, and the stats, time and primary key go back onto the queues
     * they were popped from. Any attribute that is not a RequestContext is ignored and left in
     * place.
     */
    public void loadAsyncDataFromContext(TransformAccess servletChannel) {

        Object attribute = servletChannel.getLopsAttribute();
        if (attribute != null && attribute instanceof RequestContext) {

            SpanEvent spanEvent = ((RequestContext) attribute).getSpanEvent();
            Map<String, Object> map = ((RequestContext) attribute).getMap();
            UrlStats urlStats = ((RequestContext) attribute).getUrlStats();
            Long time = ((RequestContext) attribute).getTime();
            PrimaryKey primaryKey = ((RequestContext) attribute).getPrimaryKey();
            List<String> txName = ((RequestContext) attribute).getTxName();
            String g_traceId = ((RequestContext) attribute).getgTraceId();
            String userFlag = ((RequestContext) attribute).getUserFlag();
            String policyId = ((RequestContext) attribute).getPolicyId();

            TraceCollector.setSpanEvent(spanEvent);
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
            TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(g_traceId);
            TraceCollector.POLICY_ID_THREAD_LOCAL.set(policyId);

            UrlStatsCollector.setThreadLocalMap(map);
            UrlStatsCollector.pushStatsQueue(urlStats);
            UrlStatsCollector.pushTimeQueue(time);
            UrlStatsCollector.pushPkQueue(primaryKey);
            TransactionCollector.setTxName(txName);

            // Clearing the attribute consumes the saved context so it cannot be restored twice.
            servletChannel.setLopsAttribute(null);
        }

    }
}
