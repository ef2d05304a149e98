/*
 * Decides whether a request URL should be skipped by testing it against one configured pattern,
 * using the match mode held in the method field; HttpClientCollector walks a list of these before
 * it resolves a URL.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

public class ExcludePattern {

    private static AntPathMatcher matcher = new AntPathMatcher();

    private String method;

    private String pattern;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * A null URL, a null pattern, or a method that names none of the four modes returns false. For
     * example, the startwith mode with pattern /health excludes /health/live. The regex mode
     * passes the pattern and then the URL to the shared Ant-style path matcher.
     */
    public boolean isExcludeUrl(String realUrl) {
        if (realUrl == null) {
            return false;
        }
        if (pattern == null) {
            return false;
        }
        if (PatternType.startwith.value().equals(method)) {
            if (realUrl.startsWith(pattern)) {
                return true;
            }
        } else if (PatternType.endwith.value().equals(method)) {
            if (realUrl.endsWith(pattern)) {
                return true;
            }
        } else if (PatternType.include.value().equals(method)) {
            if (realUrl.indexOf(pattern) > -1) {
                return true;
            }
        } else if (PatternType.regex.value().equals(method)) {
            if (matcher.match(pattern, realUrl)) {
                return true;
            }
        }
        return false;
    }
}
