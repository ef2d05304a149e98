/*
 * Drives URL collection for the intercepted invoke calls, whose args[0] is a Request and args[1] a
 * Response, by delegating to UrlInterceptor. onStart starts collection, or saves async data when
 * the request's first attribute field is already set. onFinally clears async data if the request
 * went asynchronous and otherwise finishes collection. onError forwards the throwable to the trace
 * and stats collectors. onStart and onFinally act only while UrlStatsCollector is enabled, and
 * every failure is logged with the thread name and swallowed.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.bes.enterprise.webtier.connector.Request;
import com.bes.enterprise.webtier.connector.Response;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetty12.url.utils.LogUtils;

public class BesInterceptor implements Interceptor {

    public static final Level LEVEL = Level.FINE;

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            if (UrlStatsCollector.INSTANCE.isEnable()) {
                Request request = (Request) args[0];
                Response response = (Response) args[1];
                // Requests that do not implement AttributeAccess are skipped entirely, so no
                // collection starts for them.
                if (request instanceof AttributeAccess) {
                    AttributeAccess access = (AttributeAccess) request;
                    Object[] objects = access.getLopsFileds();
                    // before runs only while this first field is null; a non-null value takes the
                    // saveAsyncData path instead, so no second span is started for the same
                    // request.
                    Object asyncContext = objects[0];
                    if (asyncContext == null) {
                        UrlInterceptor.before(request, response, className, methodName,
                                WebContainerType.Bes.toString());
                    } else {
                        UrlInterceptor.saveAsyncData((TransformAccess) request);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logErrorWithThreadName(Level.SEVERE, "Jetty12Interceptor onStart error ", e);
        }
        return new Object[0];
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {
        try {
            if (UrlStatsCollector.INSTANCE.isEnable()) {

                // When the request has gone asynchronous, after is not called here and the async
                // data is only cleared; otherwise after closes stats and the span using this
                // response.
                Request request = (Request) args[0];
                Response response = (Response) args[1];

                // 此处并不监听异步模式startAsync
                if (request.isAsyncStarted()) {
                    // 异步模式收集移除数据
                    UrlInterceptor.clearAsyncData((TransformAccess) request);
                } else {
                    // 非异步模式，直接监听
                    UrlInterceptor.after(request, response, WebContainerType.Bes.toString());
                }
            }
        } catch (Exception e) {
            LogUtils.logErrorWithThreadName(Level.SEVERE, "BesInterceptor onFinally error ", e);
        }
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            // Runs whether or not URL stats are enabled, unlike onStart and onFinally.
            TraceCollector.onError(throwable);
            UrlStatsCollector.onThrowable(throwable);
        } catch (Exception e) {
            LogUtils.logErrorWithThreadName(Level.SEVERE, "BesInterceptor onError start", e);
        }
    }
}
