/*
 * Routes startAsync on Jetty's ee10 ServletApiRequest to ServletApiRequestInterceptor and exposes
 * two of the request's fields to it, so the interceptor can reach the async context and the owning
 * ServletChannel after startAsync returns.
 */
package com.rendarel.apm.plugin.jetty12.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServletApiRequestListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("org/eclipse/jetty/ee10/servlet/ServletApiRequest");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();
        TransformerMethod transformerMethod1 =
                new TransformerMethod("startAsync",
                        null,
                        "com.rendarel.apm.plugin.jetty12.url.interceptor.ServletApiRequestInterceptor");
        list.add(transformerMethod1);
        return list;
    }

    @Override
    public List<String> getFields() {
        // Order matters: ServletApiRequestInterceptor reads these by index, _async at 0 and
        // _servletChannel at 1.
        return Arrays.asList(new String[]{"_async", "_servletChannel"});
    }
}
