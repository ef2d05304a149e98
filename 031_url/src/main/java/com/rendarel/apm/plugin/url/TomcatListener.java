package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks StandardHostValve.invoke, where Tomcat hands a request to its web application, and routes
 * the call to TomcatInterceptor.
 */
public class TomcatListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/catalina/core/StandardHostValve");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // TomcatInterceptor reads args[0] as the request and args[1] as the response.
        params.add("org.apache.catalina.connector.Request");
        params.add("org.apache.catalina.connector.Response");
        list.add(new TransformerMethod("invoke", params, "com.rendarel.apm.plugin.url.interceptor.TomcatInterceptor"));
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }
}
