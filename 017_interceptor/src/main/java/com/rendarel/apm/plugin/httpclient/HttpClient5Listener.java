/*
 * Does for the HttpClient 5 classic API what the version 4 listener does: doExecute on
 * InternalHttpClient and MinimalHttpClient under org/apache/hc/client5 goes to
 * HttpClient5Interceptor, and the HttpClient5 tag is registered.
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
 * Hooks the two HttpClient 5 classic clients; every execute call of either ends in
 * doExecute(HttpHost, ClassicHttpRequest, HttpContext).
 */
public class HttpClient5Listener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/hc/client5/http/impl/classic/InternalHttpClient");
        set.add("org/apache/hc/client5/http/impl/classic/MinimalHttpClient");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Host, request and context types live in the core5 packages while the hooked classes are
        // in client5, so these names cannot be copied from the version 4 list.
        list.add(new TransformerMethod("doExecute",
                Arrays.asList("org.apache.hc.core5.http.HttpHost", "org.apache.hc.core5.http.ClassicHttpRequest",
                        "org.apache.hc.core5.http.protocol.HttpContext"),
                "com.rendarel.apm.plugin.httpclient.interceptor.HttpClient5Interceptor"));
        return list;
    }

    @Override
    public void addTag() {
        // HttpClient5 is capitalised differently from Httpclient4; the test checks both spellings
        // in the reported tags and the client column of the metric rows.
        CollectorManager.addTag(HttpClientType.HttpClient5.name());
    }
}
