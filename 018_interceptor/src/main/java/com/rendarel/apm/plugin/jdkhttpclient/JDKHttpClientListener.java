package com.rendarel.apm.plugin.jdkhttpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks the JDK's HttpURLConnection implementation: connect and the two stream getters start and
 * hand on the call, disconnect closes it out.
 */
public class JDKHttpClientListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("sun/net/www/protocol/http/HttpURLConnection");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // getInputStream can be called without a prior connect, as the test app does for /jdk, so
        // any of the three methods can be the first hook a connection hits.
        String interceptor = "com.rendarel.apm.plugin.jdkhttpclient.interceptor.JDKHttpClientInterceptor";
        list.add(new TransformerMethod("connect", new ArrayList<String>(), interceptor));
        list.add(new TransformerMethod("getInputStream", new ArrayList<String>(), interceptor));
        list.add(new TransformerMethod("getErrorStream", new ArrayList<String>(), interceptor));
        list.add(new TransformerMethod("disconnect", new ArrayList<String>(),
                "com.rendarel.apm.plugin.jdkhttpclient.interceptor.DisconnectInterceptor"));
        return list;
    }

    /**
     * JDKHttpClientInterceptor reads these by index: connected is 0, userHeaders is 1 and
     * requests is 2.
     */
    public List<String> getFields() {
        // Order is the contract with the interceptor: inserting or reordering names shifts the
        // indexes it reads.
        return Arrays.asList("connected", "userHeaders", "requests");
    }

    public boolean hasAttribute() {
        return true;
    }

    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }
}
