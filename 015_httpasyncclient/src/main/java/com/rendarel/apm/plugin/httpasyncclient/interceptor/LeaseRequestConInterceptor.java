/*
 * Times the leasing of a pooled connection for an async HTTP client route. onStart opens a span
 * tagged "Pending.". onFinally registers the lease with ApacheHttpAsyncClientCollector under the
 * route's string form. It stores the returned start time, the connection stats and the span on the
 * target under "startTime", "stats" and "spanEvent". LeaseRequestSetStatusInterceptor later reads
 * those keys when the lease completes, fails, is cancelled or times out. Both steps are skipped
 * while the collector is disabled.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.collector.NioConnectionStats;

import java.util.Map;

import org.apache.http.conn.routing.HttpRoute;

public class LeaseRequestConInterceptor implements Interceptor {
    private static final String STATUS = "Status";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            if (ApacheHttpAsyncClientCollector.INSTANCE.isEnable()) {
                // TraceCollector.onStart may return null, in which case no status tag is set.
                SpanEvent event = TraceCollector.onStart(className, methodName, "ApacheHttpAsyncClient");
                if (event != null) {
                    event.addTag(STATUS, "Pending.");
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (ApacheHttpAsyncClientCollector.INSTANCE.isEnable()) {
                // The intercepted method's first argument is the route; its string form keys the
                // per-route stats kept by the collector.
                HttpRoute route = (HttpRoute) args[0];
                Map<String, Object> poolStats = ApacheHttpAsyncClientCollector.INSTANCE.onStart(route.toString());
                // The collector's map carries the lease start time under "startTime" and the
                // route's stats object under "stats".
                Long startTime = (Long) poolStats.get("startTime");
                NioConnectionStats nioConnectionStats = (NioConnectionStats) poolStats.get("stats");
                TransformAccessUtils.saveToLopsAttributeMap(target, "startTime", startTime);
                TransformAccessUtils.saveToLopsAttributeMap(target, "stats", nioConnectionStats);

                // The returned span is kept on the target rather than reported now;
                // LeaseRequestSetStatusInterceptor tags it and possibly reports it once the lease
                // outcome is known.
                SpanEvent spanEvent = TraceCollector.onFinally(false);
                if (spanEvent != null) {
                    TransformAccessUtils.saveToLopsAttributeMap(target, "spanEvent", spanEvent);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
