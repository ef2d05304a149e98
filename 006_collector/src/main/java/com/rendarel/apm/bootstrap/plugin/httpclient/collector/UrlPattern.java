package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

/**
 * A configured URL pattern (JSON): URLs it matches are reported under the pattern itself, so
 * e.g. "/users/1" and "/users/2" both count as "/users/*". method is one of the PatternType
 * values, as in ExcludePattern.
 */
public class UrlPattern {

    private static AntPathMatcher matcher = new AntPathMatcher();

    private String method;

    private String pattern;

    /**
     * The pattern when realUrl matches it, else null.
     */
    public String getTargetUrl(String realUrl) {
        if (realUrl == null || pattern == null) {
            return null;
        }
        boolean hit = false;
        if (PatternType.startwith.value().equals(method)) {
            hit = realUrl.startsWith(pattern);
        } else if (PatternType.endwith.value().equals(method)) {
            hit = realUrl.endsWith(pattern);
        } else if (PatternType.include.value().equals(method)) {
            hit = realUrl.contains(pattern);
        } else if (PatternType.regex.value().equals(method)) {
            hit = matcher.match(pattern, realUrl);
        }
        return hit ? pattern : null;
    }
}
