package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 * How a URL pattern is matched; value() is the "method" written in the pattern's JSON.
 */
public enum PatternType {
    startwith,
    endwith,
    include,
    regex;

    public String value() {
        return name();
    }
}
