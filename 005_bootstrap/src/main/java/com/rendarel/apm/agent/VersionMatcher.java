/*
 * Compares only major version numbers: the leading digits of the version are checked against each
 * pattern, and the first pattern that matches returns true.
 */
package com.rendarel.apm.agent;

/**
 * Checks a jar version against @ConditionOnVersion patterns: "3.x.x" = same major version,
 * ">=5.x.x" = major version at least 5. An unknown version matches.
 */
final class VersionMatcher {

    private VersionMatcher() {
    }

    static boolean matches(String[] patterns, String version) {
        if (patterns == null || patterns.length == 0) {
            return true;
        }
        int major = major(version);
        // A version with no readable major, such as null or "v3", matches every pattern.
        if (major < 0) {
            return true;
        }
        for (String pattern : patterns) {
            if (pattern == null) {
                continue;
            }
            String p = pattern.trim();
            boolean atLeast = p.startsWith(">=");
            // ">=5.x.x" reads 5 and needs a major of at least 5, while "3.x.x" needs exactly 3; a
            // version of "5.1" passes the first and fails the second, and a pattern with no
            // leading digits is skipped.
            int wanted = major(atLeast ? p.substring(2) : p);
            if (wanted >= 0 && (atLeast ? major >= wanted : major == wanted)) {
                return true;
            }
        }
        return false;
    }

    private static int major(String version) {
        if (version == null) {
            return -1;
        }
        String v = version.trim();
        int i = 0;
        while (i < v.length() && Character.isDigit(v.charAt(i))) {
            i++;
        }
        // Reads the leading digits only: "12.4.0" gives 12, while "" or "x.1" gives -1.
        return i == 0 ? -1 : Integer.parseInt(v.substring(0, i));
    }
}
