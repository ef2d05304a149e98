/*
 * Wraps ServletChannel.handle to open and close URL statistics and a trace for each request.
 * onStart takes the Jetty request and response and hands them to
 * JettyChannelRequestInterceptor.before. When handle returns, onFinally either closes the request
 * through JettyChannelRequestInterceptor.after or, if async processing started, moves the
 * collectors' per-thread state into the channel's attribute. ServletApiRequestInterceptor's
 * listener later restores that state and closes the request. onStart and onFinally are gated on
 * the collector being enabled and the target being a ServletChannel.
 */
package com.rendarel.apm.plugin.jetty12.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.jetty12.url.utils.LogUtils;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletChannel;
import org.eclipse.jetty.ee10.servlet.ServletChannelState;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class Jetty12Interceptor implements Interceptor {

    public static final Level LEVEL = Level.FINE;

    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            if (UrlStatsCollector.INSTANCE.isEnable() && target instanceof ServletChannel) {
                ServletChannel servletChannel = (ServletChannel) target;
                Request request = servletChannel.getRequest();
                ServletChannelState servletChannelState = servletChannel.getServletRequestState();
                LogUtils.logWithThreadName(LEVEL, "Jetty12Interceptor onStart asyncContextEvent:" + servletChannelState.getAsyncContextEvent());
                Response response = servletChannel.getResponse();
                // A non-null async context event means async processing is already set up on this
                // channel, so before is skipped rather than opening a second set of statistics and
                // trace for the same request; this path returns null instead of the empty array.
                if (target instanceof TransformAccess && servletChannelState.getAsyncContextEvent() != null) {
                    return null;
                }
                LogUtils.logWithThreadName(LEVEL, "Jetty12Interceptor onStart before");
                JettyChannelRequestInterceptor.before(request, response, className, methodName, WebContainerType.Jetty.toString());
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so a failure in the probe does not propagate
            // into Jetty's handle call.
            LogUtils.logErrorWithThreadName(Level.SEVERE, "Jetty12Interceptor onStart error ", e);
        }
        return new Object[0];
    }


    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (UrlStatsCollector.INSTANCE.isEnable() && target instanceof ServletChannel) {
                ServletChannel servletChannel = (ServletChannel) target;
                Request request = servletChannel.getRequest();
                LogUtils.logWithThreadName(LEVEL, "Jetty12Interceptor onFinally request: " + request);
                ServletChannelState servletChannelState = servletChannel.getServletRequestState();
                LogUtils.logWithThreadName(LEVEL, "Jetty12Interceptor onFinally isAsyncStarted: " + servletChannelState.isAsyncStarted());
                // When handle returns with async started the response is not final, so the
                // statistics are parked on the channel instead of closed; the cast requires the
                // channel to implement TransformAccess.
                if (servletChannelState.isAsyncStarted()) {
                    Response response = servletChannel.getResponse();
                    LogUtils.logWithThreadName(LEVEL, "Jetty12Interceptor onFinally saveAsyncDataToContext response status " + response.getStatus()
                            + " .isCommitted:" + response.isCommitted());
                    saveAsyncDataToContext((TransformAccess) servletChannel);
                } else if (request != null) {
                    Response response = servletChannel.getResponse();
                    LogUtils.logWithThreadName(LEVEL, "Jetty12Interceptor onFinally after response status " + response.getStatus()
                            + " .isCommitted:" + response.isCommitted());
                    // Synchronous completion closes with the request headers, the request charset,
                    // the raw path and the status as it stands when handle returns.
                    JettyChannelRequestInterceptor.after(request.getHeaders(), Request.getCharset(request), request.getHttpURI().getPath(), response.getStatus());
                }

            }
        } catch (Exception e) {
            LogUtils.logErrorWithThreadName(Level.SEVERE, "Jetty12Interceptor onFinally error ", e);

        }

    }

    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            LogUtils.logWithThreadName(Level.INFO, "Jetty12Interceptor onError start.");
            // Records the throwable with both the trace and the URL statistics collectors; unlike
            // the other hooks, this one is not gated on the collector being enabled or on the
            // target type.
            TraceCollector.onError(throwable);
            UrlStatsCollector.onThrowable(throwable);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }


    /**
     * Must run on the request thread while its per-thread state is still in place. The three
     * thread-local identifiers, the span, the stats map and the transaction names are read first.
     * The collectors' clear methods then run, and only after that are the queued stats, time and
     * primary key popped into the context. ServletApiRequestInterceptor.loadAsyncDataFromContext
     * pushes the same values back.
     */
    public static void saveAsyncDataToContext(TransformAccess servletChannel) {
        //将线程级对象保存至ServletChannel属性中，供异步完成时恢复
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        Map<String, Object> map = UrlStatsCollector

                .getThreadLocalMap();
        List<String> txName = TransactionCollector.getTxName();
        RequestContext requestContext = new RequestContext();
        String userFlag = TraceCollector.USER_FLAG_THREAD_LOCAL.get();
        String g_traceId = TraceCollector.G_TRACE_ID_THREAD_LOCAL.get();
        String policyId = TraceCollector.POLICY_ID_THREAD_LOCAL.get();
        requestContext.setgTraceId(g_traceId);
        requestContext.setUserFlag(userFlag);
        requestContext.setPolicyId(policyId);

        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();
        requestContext.setSpanEvent(spanEvent);
        requestContext.setMap(map);
        requestContext.setTxName(txName);
        requestContext.setUrlStats(UrlStatsCollector.popStatsQueue());
        requestContext.setTime(UrlStatsCollector.popTimeQueue());
        requestContext.setPrimaryKey(UrlStatsCollector.popPkQueue());
        // The context is stored on the channel, because ServletApiRequestInterceptor reaches the
        // channel through the request's _servletChannel field.
        servletChannel.setLopsAttribute(requestContext);
    }

}
