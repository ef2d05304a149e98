/*
 * Hooks HttpClientConnect$HttpObserver's constructor and its onStateChange(Connection, State) with
 * one HttpObserverInterceptor, and exposes the observer's handler field to it.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpObserverListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("reactor/netty/http/client/HttpClientConnect$HttpObserver");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();
        // One interceptor serves both hooks, and it receives the method name on each call to tell
        // them apart.
        String interceptor = "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpObserverInterceptor";
        list.add(new TransformerMethod("constructor", null, interceptor, true));
        list.add(new TransformerMethod("onStateChange",
                Arrays.asList("reactor.netty.Connection", "reactor.netty.ConnectionObserver$State"), interceptor, false));
        return list;
    }

    /**
     * HttpObserverInterceptor reads the handler at index 0.
     */
    public List<String> getFields() {
        return Arrays.asList("handler");
    }
}
