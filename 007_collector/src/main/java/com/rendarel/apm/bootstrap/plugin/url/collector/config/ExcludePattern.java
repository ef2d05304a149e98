package com.rendarel.apm.bootstrap.plugin.url.collector.config;

/**
 * A served URL to leave out (JSON: method, pattern); matched as the HTTP client's exclude
 * patterns are.
 */
public class ExcludePattern extends com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePattern {
}
