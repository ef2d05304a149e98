/*
 * Registers HttpClientHandlerInterceptor on the constructor of reactor-netty's
 * HttpClientConnect$HttpClientHandler and requests attribute storage for that class.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpClientHandlerListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        // Class names use the slash form of internal JVM names.
        set.add("reactor/netty/http/client/HttpClientConnect$HttpClientHandler");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();
        list.add(new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.HttpClientHandlerInterceptor", true));
        return list;
    }

    /**
     * Requests attribute storage on instances of this class for the interceptors.
     */
    public boolean hasAttribute() {
        return true;
    }
}
