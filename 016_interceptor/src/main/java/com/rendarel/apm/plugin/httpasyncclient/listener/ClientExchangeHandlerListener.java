package com.rendarel.apm.plugin.httpasyncclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The exchange handler base class: connection request starts the client span, failure and
 * cancellation finish it. Its attribute carries the call's map to the subclass hooks.
 */
public class ClientExchangeHandlerListener extends NamedListener {

    private static final String PACKAGE = "com.rendarel.apm.plugin.httpasyncclient.interceptor.";

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/http/impl/nio/client/AbstractClientExchangeHandler");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        list.add(new TransformerMethod("requestConnection", new ArrayList<String>(),
                PACKAGE + "RequestConnectionInterceptor"));
        list.add(new TransformerMethod("failed", Arrays.asList("java.lang.Exception"),
                PACKAGE + "HandlerFailedInterceptor"));
        list.add(new TransformerMethod("cancel", new ArrayList<String>(),
                PACKAGE + "HandlerCancelInterceptor"));
        return list;
    }

    /**
     * Read by index: the request reference is 0, the route reference 1 and the connection
     * manager 2.
     */
    public List<String> getFields() {
        return Arrays.asList("requestRef", "routeRef", "connmgr");
    }

    public boolean hasAttribute() {
        return true;
    }

    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }
}
