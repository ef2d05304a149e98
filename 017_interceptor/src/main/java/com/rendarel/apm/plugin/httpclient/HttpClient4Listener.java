/*
 * Routes HttpClient 4's doExecute on InternalHttpClient and MinimalHttpClient to
 * HttpClientInterceptor and registers the Httpclient4 collector tag. The parameter list selects
 * the doExecute that takes host, request and context, which every execute call of either client
 * reaches.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks the two HttpClient 4 clients the builders make; every execute call of either ends in
 * doExecute(HttpHost, HttpRequest, HttpContext).
 */
public class HttpClient4Listener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/http/impl/client/InternalHttpClient");
        set.add("org/apache/http/impl/client/MinimalHttpClient");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The three type names must follow the parameter order of the target method, fully
        // qualified.
        list.add(new TransformerMethod("doExecute",
                Arrays.asList("org.apache.http.HttpHost", "org.apache.http.HttpRequest",
                        "org.apache.http.protocol.HttpContext"),
                "com.rendarel.apm.plugin.httpclient.interceptor.HttpClientInterceptor"));
        return list;
    }

    @Override
    public void addTag() {
        // The tag is the enum constant's name, so renaming Httpclient4 changes the tag and the
        // client value the test checks for.
        CollectorManager.addTag(HttpClientType.Httpclient4.name());
    }
}
