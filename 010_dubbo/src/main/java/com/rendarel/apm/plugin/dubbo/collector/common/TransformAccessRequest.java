/*
 * An immutable carrier for one call: its side, service key, method, protocol, application and span
 * event. All fields are final and set once in the constructor. No value is checked, so nulls pass
 * through to the getters unchanged.
 */
package com.rendarel.apm.plugin.dubbo.collector.common;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

/**
 * What the interceptor hands over when it attaches its stats accessor to an invocation.
 */
public class TransformAccessRequest {

    private final String side;

    private final String serviceUniqueName;

    private final String method;

    private final String protocol;

    private final String application;

    /**
     * The span event of the call, handed over together with the call's names.
     */
    private final SpanEvent apmSpanEvent;

    public TransformAccessRequest(String side, String serviceUniqueName, String method, String protocol,
                                  String application, SpanEvent apmSpanEvent) {
        this.side = side;
        this.serviceUniqueName = serviceUniqueName;
        this.method = method;
        this.protocol = protocol;
        this.application = application;
        this.apmSpanEvent = apmSpanEvent;
    }

    public String getSide() {
        return side;
    }

    public String getServiceUniqueName() {
        return serviceUniqueName;
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getApplication() {
        return application;
    }

    public SpanEvent getApmSpanEvent() {
        return apmSpanEvent;
    }
}
