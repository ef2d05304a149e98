/*
 * Declares which reactor-netty subscriber classes the agent instruments. The onError(Throwable)
 * method of either nested subscriber class is routed to TcpClientSubscriberInterceptor, and the
 * sink field is named for it.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The subscriber that receives a failed connection; it is TcpClientSubscriber in 0.9 and
 * ClientTransportSubscriber from 1.0 on.
 */
public class TcpClientSubscriberListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        // Both names are listed so one listener covers both subscriber classes. Like the other
        // entries, each is written in the JVM internal form, with slashes and $ for nested
        // classes.
        set.add("reactor/netty/http/client/HttpClientConnect$MonoHttpConnect$TcpClientSubscriber");
        set.add("reactor/netty/http/client/HttpClientConnect$MonoHttpConnect$ClientTransportSubscriber");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();
        // The parameter type is written as a dotted class name, unlike the slash form used for the
        // classes above.
        list.add(new TransformerMethod("onError", Arrays.asList("java.lang.Throwable"),
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.TcpClientSubscriberInterceptor"));
        return list;
    }

    public List<String> getFields() {
        return Arrays.asList("sink");
    }
}
