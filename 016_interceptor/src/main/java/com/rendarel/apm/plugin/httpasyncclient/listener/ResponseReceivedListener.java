/*
 * Registers one hook on the two concrete async exchange handler classes: their
 * responseReceived(HttpResponse) method is routed to ResponseReceivedInterceptor. It overrides
 * neither getFields, hasAttribute nor addTag.
 */
package com.rendarel.apm.plugin.httpasyncclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The two concrete exchange handlers: the response finishes the call.
 */
public class ResponseReceivedListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Class names are given in the slash-separated internal form, while the parameter types
        // below use dotted names.
        set.add("org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl");
        set.add("org/apache/http/impl/nio/client/MinimalClientExchangeHandlerImpl");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        list.add(new TransformerMethod("responseReceived", Arrays.asList("org.apache.http.HttpResponse"),
                "com.rendarel.apm.plugin.httpasyncclient.interceptor.ResponseReceivedInterceptor"));
        return list;
    }
}
