/*
 * Tells the agent to instrument okhttp3's RealInterceptorChain and to send two overloads of its
 * proceed method to OkHttpClientInterceptor: one taking a Request plus three connection objects,
 * and one taking only a Request. addTag registers the "HttpClient" tag with CollectorManager. The
 * class set and the method list are rebuilt as new collections on every call.
 */
package com.rendarel.apm.plugin.okhttpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OkHttpClientListener extends NamedListener {

    public Set<String> getClasses() {

        Set<String> set = new HashSet<String>();
        // Class names here use the slash-separated internal form, while the parameter types below
        // use dotted names.
        set.add("okhttp3/internal/http/RealInterceptorChain");

        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> params = new ArrayList<String>();
        params.add("okhttp3.Request");
        params.add("okhttp3.internal.connection.StreamAllocation");
        params.add("okhttp3.internal.http.HttpCodec");
        params.add("okhttp3.internal.connection.RealConnection");
        TransformerMethod proceedMethod = new TransformerMethod("proceed", params,
                "com.rendarel.apm.plugin.okhttpclient.interceptor.OkHttpClientInterceptor");
        list.add(proceedMethod);

        // The second overload is matched by a single Request parameter, and it goes to the same
        // interceptor as the first.
        List<String> okhttp4Params = new ArrayList<String>();
        okhttp4Params.add("okhttp3.Request");
        TransformerMethod okhttp4ProceedMethod = new TransformerMethod("proceed", okhttp4Params,
                "com.rendarel.apm.plugin.okhttpclient.interceptor.OkHttpClientInterceptor");
        list.add(okhttp4ProceedMethod);

        return list;
    }

    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }

}
