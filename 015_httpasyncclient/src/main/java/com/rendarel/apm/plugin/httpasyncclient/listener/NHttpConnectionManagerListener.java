/*
 * Instruments the pooling connection manager's requestConnection with
 * PoolRequestConnectionInterceptor, which gives the manager a pool id in its attribute on its
 * first request. hasAttribute returns true, as in LeaseRequestListener.
 */
package com.rendarel.apm.plugin.httpasyncclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The pooling connection manager gets a pool id in its attribute on its first connection request.
 */
public class NHttpConnectionManagerListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/http/impl/nio/conn/PoolingNHttpClientConnectionManager");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The parameter types pick the six-argument overload: route, state, two longs, time unit
        // and callback.
        list.add(new TransformerMethod("requestConnection", Arrays.asList("org.apache.http.conn.routing.HttpRoute",
                "java.lang.Object", "long", "long", "java.util.concurrent.TimeUnit",
                "org.apache.http.concurrent.FutureCallback"),
                "com.rendarel.apm.plugin.httpasyncclient.interceptor.PoolRequestConnectionInterceptor"));
        return list;
    }

    public boolean hasAttribute() {
        return true;
    }
}
