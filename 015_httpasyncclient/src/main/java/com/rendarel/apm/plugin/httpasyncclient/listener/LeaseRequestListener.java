/*
 * Instruments the pool's LeaseRequest class, one object per lease. Its five-argument constructor
 * goes to LeaseRequestConInterceptor, which starts the wait. The completed and failed methods both
 * go to one status interceptor, which ends it. hasAttribute returns true, as in the connection
 * manager listener.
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
 * One lease of a pooled connection: the constructor starts the wait, completion or failure ends
 * it.
 */
public class LeaseRequestListener extends NamedListener {

    /**
     * One interceptor class for both the success and the failure path of a lease.
     */
    private static final String STATUS_INTERCEPTOR =
            "com.rendarel.apm.plugin.httpasyncclient.interceptor.LeaseRequestSetStatusInterceptor";

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/http/nio/pool/LeaseRequest");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Route, state, connect timeout, lease timeout and future; the interceptor reads the route.
        list.add(new TransformerMethod("constructor", Arrays.asList("java.lang.Object", "java.lang.Object",
                "long", "long", "org.apache.http.concurrent.BasicFuture"),
                "com.rendarel.apm.plugin.httpasyncclient.interceptor.LeaseRequestConInterceptor", true));
        // The trailing flag is false here and true only for the constructor entry.
        list.add(new TransformerMethod("completed", Arrays.asList("org.apache.http.pool.PoolEntry"),
                STATUS_INTERCEPTOR, false));
        list.add(new TransformerMethod("failed", Arrays.asList("java.lang.Exception"),
                STATUS_INTERCEPTOR, false));
        return list;
    }

    public boolean hasAttribute() {
        return true;
    }
}
