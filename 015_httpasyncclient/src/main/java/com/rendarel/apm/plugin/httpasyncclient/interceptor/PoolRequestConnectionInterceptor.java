/*
 * Labels the current span with a numeric id for the connection pool object and with the requested
 * route. The first time a pool object is seen, it gets a sequence number from PoolObjectHolder,
 * stored on the object under "poolId", and the object is registered with PoolObjectHolder. Later
 * requests reuse the stored id. Only onStart does any work.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.PoolObjectHolder;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;

import org.apache.http.conn.routing.HttpRoute;

public class PoolRequestConnectionInterceptor implements Interceptor {

    private static final String POOL_ID = "PoolId";
    private static final String ROUTE = "Route";

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            if (ApacheHttpAsyncClientCollector.INSTANCE.isEnable()) {
                Integer poolId;
                // Locking on the pool object makes the check-and-assign atomic; without it, two
                // threads that both saw null would take two sequence numbers and register the same
                // pool twice.
                synchronized (target) {
                    poolId = ((Integer) TransformAccessUtils.getFromLopsAttributeMap(target,
                        "poolId"));
                    if (poolId == null) {
                        poolId = PoolObjectHolder.acquireSequence();
                        TransformAccessUtils
                            .saveToLopsAttributeMap(target, "poolId", poolId);
                        PoolObjectHolder.register(target);
                    }
                }

                // Tags go on whatever span TraceCollector currently holds; with none, the pool id
                // is still assigned but nothing is tagged.
                SpanEvent event = TraceCollector.getSpanEvent();
                if (event != null) {
                    // The first argument of the intercepted method is the route; its string form
                    // is the Route tag value.
                    HttpRoute route = (HttpRoute) args[0];
                    String routeStr = route.toString();

                    event.addTag(POOL_ID, String.valueOf(poolId));
                    event.addTag(ROUTE, routeStr);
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

    }
}
