/*
 * Measures requests handled through Tomcat's Request/Response pair and feeds the URL statistics
 * and traces. onStart publishes the response through ResponseCache and opens a record with
 * UrlInterceptor.before. onFinally clears the cache and closes the record with the response
 * status, and onError reports exceptions. An async redispatch saves async data instead of opening
 * a record, and the matching finish clears that data instead of closing one. The isApmAsync flag
 * links those two calls.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.ResponseCache;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class TomcatInterceptor implements Interceptor {
    /**
     * onStart sets this when it detects an async redispatch, and onFinally resets it. It is held
     * on the interceptor instance, not per request.
     */
    private boolean isApmAsync = false;

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            Request request = (Request) args[0];
            Response response = (Response) args[1];
            // This runs before the enable check, so the response is available through
            // ResponseCache even when URL statistics are off.
            ResponseCache.setResponse(response);
            if (UrlStatsCollector.INSTANCE.isEnable()) {
                // a stored async context means this is an async dispatch
                if((args[0] instanceof AttributeAccess)) {
                    Object[] fields = ((AttributeAccess)args[0]).getLopsFileds();
                    if(fields[0] != null && args[0] instanceof TransformAccess){
                        isApmAsync = true;
                        UrlInterceptor.saveAsyncData((TransformAccess)args[0]);
                        return null;
                    }
                }
                UrlInterceptor.before(request, response, className, methodName, WebContainerType.Tomcat.toString());
            }
        } catch (Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }

        return new Object[0];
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

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // The cache is cleared first and unconditionally, so no response stays in it after the
            // call ends, whichever path follows.
            ResponseCache.clear();
            if (UrlStatsCollector.INSTANCE.isEnable()) {
                Request request = (Request) args[0];
                Response response = (Response) args[1];
                if((args[0] instanceof AttributeAccess)) {
                    Object[] fields = ((AttributeAccess)args[0]).getLopsFileds();
                    // After is skipped only when all three hold: the stored field is present, the
                    // request is still async, and onStart saw a redispatch. Otherwise the record
                    // is closed normally.
                    if((fields[0] != null && args[0] instanceof TransformAccess) &&
                            request.isAsync() && isApmAsync) {
                        isApmAsync = false;
                        UrlInterceptor.clearAsyncData((TransformAccess) args[0]);
                        return;
                    }
                }
                UrlInterceptor.after(request, response, WebContainerType.Tomcat.toString(), response.getStatus());
            }
        } catch (Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
