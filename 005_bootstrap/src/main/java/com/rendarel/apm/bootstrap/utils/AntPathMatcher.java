/*
 * Decides whether a path matches an Ant-style pattern by splitting both on '/' and walking the two
 * segment lists together. Literal segments compare by equality, and wildcard segments go through a
 * regex built once per pattern segment and cached. '**' backtracks over how many path segments it
 * takes. The cache is the only state, and all callers of one instance share it.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Matches paths against Ant-style patterns: ? one character, * any characters within a segment,
 * ** any number of segments, {name} one variable part of a segment.
 */
public class AntPathMatcher {

    private final Map<String, Pattern> segmentPatterns = new ConcurrentHashMap<String, Pattern>();

    /**
     * A null on either side never matches. An absolute pattern only matches an absolute path,
     * because split drops the leading empty segment and could not tell them apart afterwards.
     */
    public boolean match(String pattern, String path) {
        if (pattern == null || path == null) {
            return false;
        }
        if (pattern.startsWith("/") != path.startsWith("/")) {
            return false;
        }
        return matchSegments(split(pattern), 0, split(path), 0);
    }

    /**
     * Recursive step in which pi and si are the next pattern and path segments. It succeeds only
     * when both lists run out together, so /a does not match /a/b.
     */
    private boolean matchSegments(List<String> pat, int pi, List<String> path, int si) {
        while (pi < pat.size()) {
            String p = pat.get(pi);
            if ("**".equals(p)) {
                // A trailing ** takes whatever path segments remain, including none.
                if (pi == pat.size() - 1) {
                    return true;
                }
                for (int k = si; k <= path.size(); k++) {
                    if (matchSegments(pat, pi + 1, path, k)) {
                        return true;
                    }
                }
                return false;
            }
            if (si >= path.size() || !matchSegment(p, path.get(si))) {
                return false;
            }
            pi++;
            si++;
        }
        return si == path.size();
    }

    private boolean matchSegment(String pattern, String segment) {
        // Segments without wildcards skip the regex cache and are compared exactly.
        if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0 && pattern.indexOf('{') < 0) {
            return pattern.equals(segment);
        }
        Pattern regex = segmentPatterns.get(pattern);
        // Compiled lazily and kept by pattern text; if two threads compile the same segment at
        // once, the later put replaces an equal Pattern.
        if (regex == null) {
            regex = Pattern.compile(toRegex(pattern));
            segmentPatterns.put(pattern, regex);
        }
        return regex.matcher(segment).matches();
    }

    /**
     * Builds the segment regex. Runs of plain text are quoted so characters such as '.' stay
     * literal; * becomes .*, ? becomes ., and {name} becomes a group of .+ or, for {name:regex},
     * of the text after the first colon. For example, *.{ext} gives .*, then the quoted dot, then
     * (.+).
     */
    private static String toRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?' || c == '{') {
                if (literal.length() > 0) {
                    sb.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append('.');
                } else {
                    int end = pattern.indexOf('}', i);
                    // A '{' with no closing '}' is kept as literal text.
                    if (end < 0) {
                        literal.append(c);
                        continue;
                    }
                    String var = pattern.substring(i + 1, end);
                    int colon = var.indexOf(':');
                    sb.append('(').append(colon >= 0 ? var.substring(colon + 1) : ".+").append(')');
                    // Jumps to the closing brace; the loop's i++ then moves on to the next
                    // character.
                    i = end;
                }
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
        }
        return sb.toString();
    }

    /**
     * Empty pieces are dropped, so a//b, /a/b and a/b/ all give [a, b].
     */
    private static List<String> split(String path) {
        List<String> result = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }
}
