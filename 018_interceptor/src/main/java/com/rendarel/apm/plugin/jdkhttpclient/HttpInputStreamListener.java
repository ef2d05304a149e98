/*
 * Hooks close() on the JDK's HttpURLConnection$HttpInputStream, the stream handed out by the
 * connection, and sends it to InputStreamInterceptor. hasAttribute returns true, giving the stream
 * the same attribute slot the connection hooks ask for.
 */
package com.rendarel.apm.plugin.jdkhttpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The response stream handed out by the connection; closing it closes out the call.
 */
public class HttpInputStreamListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The $ joins the outer and nested class names in internal form.
        set.add("sun/net/www/protocol/http/HttpURLConnection$HttpInputStream");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        list.add(new TransformerMethod("close", new ArrayList<String>(),
                "com.rendarel.apm.plugin.jdkhttpclient.interceptor.InputStreamInterceptor"));
        return list;
    }

    public boolean hasAttribute() {
        return true;
    }
}
