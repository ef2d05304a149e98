package com.rendarel.apm.bootstrap.trace;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random ids in the OpenTelemetry formats: 32 lowercase hex digits for a trace, 16 for a span.
 */
final class TraceIds {

    private TraceIds() {
    }

    static String newTraceHex() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return hex(r.nextLong() | 1L) + hex(r.nextLong());
    }

    static String newSpanHex() {
        return hex(ThreadLocalRandom.current().nextLong() | 1L);
    }

    /**
     * True for a non-zero id of the given number of lowercase hex digits.
     */
    static boolean isHex(String s, int length) {
        if (s == null || s.length() != length) {
            return false;
        }
        boolean nonZero = false;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
            nonZero |= c != '0';
        }
        return nonZero;
    }

    private static String hex(long v) {
        String s = Long.toHexString(v);
        return "0000000000000000".substring(s.length()) + s;
    }
}
