/*
 * Registers Undertow's ServletInitialHandler for instrumentation so that UndertowInterceptor wraps
 * its dispatchRequest method, and tags collected data as "Url". The listener only describes the
 * target; the measuring happens in the interceptor.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UndertowListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // The class name is slash-separated (internal form), while the parameter types below are
        // dotted.
        Set<String> set = new HashSet<String>();
        set.add("io/undertow/servlet/handlers/ServletInitialHandler");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // Order matters here: UndertowInterceptor reads the exchange at index 0, the request
        // context at index 1 and the dispatcher type at index 3.
        List<String> params = new ArrayList<String>();
        params.add("io.undertow.server.HttpServerExchange");
        params.add("io.undertow.servlet.handlers.ServletRequestContext");
        params.add("io.undertow.servlet.handlers.ServletChain");
        params.add("javax.servlet.DispatcherType");
        TransformerMethod invoke = new TransformerMethod("dispatchRequest",params,"com.rendarel.apm.plugin.url.interceptor.UndertowInterceptor");
        list.add(invoke);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }

}
