/*
 * Targets the console's Netty client class and binds its handleSyn method, which takes one
 * BaseRequest parameter, to ConsoleClientInterceptor. That interceptor times the call and injects
 * tracing headers into the request.
 */
package com.rendarel.apm.plugin.console;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsoleClientListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // 使用Netty
        set.add("com/huawei/console/common/http/client/netty/NettyClient");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // The parameter type is given by its dotted class name, unlike the slash form used in
        // getClasses.
        params.add("com.huawei.console.common.http.client.BaseRequest");

        // 使用Netty
        TransformerMethod invoke = new TransformerMethod("handleSyn", params, "com.rendarel.apm.plugin.console.interceptor.ConsoleClientInterceptor");
        list.add(invoke);
        return list;
    }
}
