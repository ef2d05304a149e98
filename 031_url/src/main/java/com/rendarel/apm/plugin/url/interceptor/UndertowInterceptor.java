/*
 * Measures servlet requests dispatched by Undertow's ServletInitialHandler and feeds the URL
 * statistics and traces. onStart takes the original request and response from the
 * ServletRequestContext and opens a record through UrlInterceptor.before. onFinally closes that
 * record with the response status, and onError reports the exception. Async handling relies on
 * Undertow's own state. An ASYNC dispatcher type marks a redispatch, whose async data is saved. An
 * exchange that is still dispatched at the end marks an unfinished request, whose async data is
 * cleared.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UndertowInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // Indexes follow the dispatchRequest signature in UndertowListener: exchange, request
            // context, servlet chain, dispatcher type.
            ServletRequestContext servletRequestContext = (ServletRequestContext) args[1];
            // The original request and response are used, not any wrapper a filter may have put in
            // place.
            HttpServletRequestImpl request = servletRequestContext.getOriginalRequest();
            HttpServletResponseImpl response = servletRequestContext.getOriginalResponse();
            DispatcherType dispatcherType = (DispatcherType) args[3];

            if (UrlStatsCollector.INSTANCE.isEnable()) {
                if (dispatcherType == DispatcherType.ASYNC
                        && args[1] instanceof TransformAccess) {
                    UrlInterceptor.saveAsyncData((TransformAccess) args[1]);
                    // The redispatch returns null instead of the usual empty array and opens no
                    // second record for the same request.
                    return null;
                }
                UrlInterceptor.before((HttpServletRequest) request, (HttpServletResponse) response, className, methodName, WebContainerType.Undertow.toString());
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onStart", e);
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            TraceCollector.onError(throwable);
            UrlStatsCollector.onThrowable(throwable);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onError", e);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // Returning early skips reading the arguments when statistics are off.
            if (!UrlStatsCollector.INSTANCE.isEnable()) {
                return;
            }
            ServletRequestContext servletRequestContext = (ServletRequestContext) args[1];
            HttpServerExchange exchange = (HttpServerExchange) args[0];
            HttpServletRequestImpl request = servletRequestContext.getOriginalRequest();
            HttpServletResponseImpl response = servletRequestContext.getOriginalResponse();
            // isDispatched means the exchange was handed off, for example when async processing
            // started. The request is therefore not complete, and after is skipped.
            if (exchange.isDispatched() && args[1] instanceof TransformAccess) {
                UrlInterceptor.clearAsyncData((TransformAccess) args[1]);
                return;
            }
            // The status is read from the original response at the moment dispatchRequest returns.
            UrlInterceptor.after((HttpServletRequest) request, (HttpServletResponse) response, WebContainerType.Undertow.toString(), ((HttpServletResponse) response).getStatus());
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "UndertowInterceptor onFinally", e);
        }
    }
}
