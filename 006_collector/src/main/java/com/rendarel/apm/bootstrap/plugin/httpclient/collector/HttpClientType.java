package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 * The HTTP client libraries the plugins hook; name() is the "client" key of the metrics and the
 * kind of the client spans.
 */
public enum HttpClientType {
    HttpClient5,
    Httpasyncclient4,
    Httpclient4,
    Jdkhttpclient,
    JettyClient,
    Nettyclient,
    Okhttpclient
}
