/*
 * Names two slash-separated class names, reports that they take an attribute, and lists four field
 * names; HttpClientHandlerInterceptor reads its field array by index in this same order.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpClientConfigurationListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("reactor/netty/http/client/HttpClientConfiguration");
        set.add("reactor/netty/http/client/HttpClientConfig");
        return set;
    }

    public boolean hasAttribute() {
        return true;
    }

    public List<String> getFields() {
        // The order here is the index order used by the interceptors: 0 uri, 1 method, 2 uriStr, 3
        // baseUrl.
        return Arrays.asList("uri", "method",
                "uriStr", "baseUrl");
    }
}
