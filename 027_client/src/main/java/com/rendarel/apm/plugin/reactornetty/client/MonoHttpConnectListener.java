package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subscribing to a request starts its client span on the caller's thread.
 */
public class MonoHttpConnectListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("reactor/netty/http/client/HttpClientConnect$MonoHttpConnect");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();
        list.add(new TransformerMethod("subscribe", Arrays.asList("reactor.core.CoreSubscriber"),
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.MonoHttpConnectInterceptor"));
        return list;
    }

    /**
     * The configuration field is named config from 1.0 on and configuration in 0.9; the one
     * that is absent reads as null.
     */
    public List<String> getFields() {
        return Arrays.asList("config", "configuration");
    }

    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }
}
