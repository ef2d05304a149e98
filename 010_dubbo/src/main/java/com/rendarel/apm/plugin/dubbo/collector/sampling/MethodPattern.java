package com.rendarel.apm.plugin.dubbo.collector.sampling;

import java.util.regex.Pattern;

/**
 * Selects Dubbo methods (JSON: group, service, version, method). Each part is a name in which "*"
 * stands for any text; a missing or empty part matches everything. build() must run before
 * matches().
 */
public class MethodPattern {

    private String group;

    private String service;

    private String version;

    private String method;

    private transient Pattern[] compiled;

    public MethodPattern build() {
        compiled = new Pattern[] {compile(group), compile(service), compile(version), compile(method)};
        return this;
    }

    public boolean matches(String group, String service, String version, String method) {
        Pattern[] patterns = compiled;
        return matches(patterns[0], group) && matches(patterns[1], service) && matches(patterns[2], version)
                && matches(patterns[3], method);
    }

    private static boolean matches(Pattern pattern, String value) {
        return pattern == null || pattern.matcher(value == null ? "" : value).matches();
    }

    private static Pattern compile(String part) {
        if (part == null || part.isEmpty()) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        for (String piece : part.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(piece));
        }
        return Pattern.compile(regex.toString());
    }
}
