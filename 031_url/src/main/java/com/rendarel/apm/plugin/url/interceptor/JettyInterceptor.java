/*
 * Measures each request that passes through the Jetty server's top-level handle call and feeds the
 * URL statistics and traces. onStart opens a record through UrlInterceptor.before, onFinally
 * closes it through UrlInterceptor.after with the response status, and onError reports the thrown
 * exception. Async requests are split in two: a redispatch saves async data instead of opening a
 * new record, and an initial call that started async processing clears that data instead of
 * closing the record. Failures inside these hooks are logged and swallowed, so the host request
 * carries on.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.AsyncContextState;

public class JettyInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // Only the Server instance itself is measured. Other HandlerWrapper subclasses run the
            // same handle method for nested handlers and would otherwise record one request
            // several times.
            if ("org.eclipse.jetty.server.Server".equals(object.getClass().getName())) {
                // Argument positions follow the handle signature declared in JettyListener:
                // target, base Request, servlet request, servlet response.
                HttpServletRequest request = (HttpServletRequest)args[2];
                HttpServletResponse response = (HttpServletResponse)args[3];
                if (UrlStatsCollector.INSTANCE.isEnable()) {

                    // an async context on the request means this is an async dispatch
                    if((args[1] instanceof AttributeAccess)) {
                        Object[] fields = ((AttributeAccess)args[1]).getLopsFileds();
                        if(fields[1] != null && args[1] instanceof TransformAccess){
                            // This path returns null instead of the usual empty array, after
                            // saving the async data rather than opening a record.
                            UrlInterceptor.saveAsyncData((TransformAccess)args[1]);
                            return null;
                        }
                    }
                    UrlInterceptor.before(request, response, className, methodName, WebContainerType.Jetty.toString());
                }
            }
        } catch (Exception e){
            // The exception is logged at SEVERE with an empty message and is not rethrown, so a
            // measuring failure never reaches the Jetty request.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }

        return new Object[0];
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (UrlStatsCollector.INSTANCE.isEnable() && "org.eclipse.jetty.server.Server".equals(object.getClass().getName())) {
                HttpServletRequest request = (HttpServletRequest) args[2];
                HttpServletResponse response = (HttpServletResponse) args[3];
                if((args[1] instanceof AttributeAccess)) {
                    Object[] fields = ((AttributeAccess)args[1]).getLopsFileds();
                    if(fields[1] != null && args[1] instanceof TransformAccess){
                        // The field checked in onStart is read here as Jetty's AsyncContextState,
                        // so the channel state can be asked whether async processing began.
                        AsyncContextState as = (AsyncContextState)fields[1];
                        if(as.getHttpChannelState().isAsyncStarted()){
                            // While async processing is under way the request is not finished, so
                            // after is not called and no status is recorded yet.
                            UrlInterceptor.clearAsyncData((TransformAccess) args[1]);
                            return;
                        }
                    }
                }
                UrlInterceptor.after(request,response, WebContainerType.Jetty.toString(), response.getStatus());
            }
        } catch (Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
        try {
            TraceCollector.onError(throwable);
            UrlStatsCollector.onThrowable(throwable);
        } catch (Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
