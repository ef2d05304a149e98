/*
 * Tells the agent which Jetty class and method to instrument for URL statistics, and tags
 * collected data as "Url". HandlerWrapper's four-argument handle method is rewritten so that
 * JettyInterceptor runs around each call.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JettyListener extends NamedListener{

    @Override
    public Set<String> getClasses() {
        // Class names here use the JVM internal form with slashes, unlike the dotted parameter
        // type names below.
        Set<String> set = new HashSet<String>();
        set.add("org/eclipse/jetty/server/handler/HandlerWrapper");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // The parameter types, in declaration order, select one overload of handle.
        // JettyInterceptor reads the call's arguments by these same positions.
        List<String> params = new ArrayList<String>();
        params.add("java.lang.String");
        params.add("org.eclipse.jetty.server.Request");
        params.add("javax.servlet.http.HttpServletRequest");
        params.add("javax.servlet.http.HttpServletResponse");
        TransformerMethod invoke = new TransformerMethod("handle",params,"com.rendarel.apm.plugin.url.interceptor.JettyInterceptor");
        list.add(invoke);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }



}
