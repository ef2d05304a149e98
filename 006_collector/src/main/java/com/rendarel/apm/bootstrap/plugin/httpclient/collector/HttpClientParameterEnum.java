package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 * Parameter keys of the HttpClient collector.
 */
public enum HttpClientParameterEnum {
    needBody,
    maxBodyLength
}
