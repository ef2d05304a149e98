package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 * A configured URL pattern (JSON): URLs it matches are reported under the pattern itself, so
 * e.g. "/users/1" and "/users/2" both count as "/users/*". method is one of the PatternType
 * values, matched as ExcludePattern matches.
 */
public class UrlPattern extends ExcludePattern {

    /**
     * The pattern when realUrl matches it, else null.
     */
    public String getTargetUrl(String realUrl) {
        return isExcludeUrl(realUrl) ? getPattern() : null;
    }
}
