package com.rendarel.apm.bootstrap.plugin.url.collector.config;

/**
 * A served-URL pattern (JSON: method, pattern): matching URLs are reported under the pattern,
 * as with the HTTP client's patterns.
 */
public class UrlPattern extends com.rendarel.apm.bootstrap.plugin.httpclient.collector.UrlPattern {
}
