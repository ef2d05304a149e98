/*
 * Declares instrumentation for Jetty's ee10 ServletChannel. Its handle method is routed to
 * Jetty12Interceptor, and the class is flagged as carrying an attribute, which Jetty12Interceptor
 * uses to park async request state. The Url tag is registered with CollectorManager.
 */
package com.rendarel.apm.plugin.jetty12.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Jetty12Listener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        // The class is named in JVM internal form, with slashes instead of dots.
        classes.add("org/eclipse/jetty/ee10/servlet/ServletChannel");
        return classes;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();
        TransformerMethod transformerMethod1 =
                new TransformerMethod("handle",
                        null,
                        "com.rendarel.apm.plugin.jetty12.url.interceptor.Jetty12Interceptor");
        list.add(transformerMethod1);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }
}
