package com.rendarel.apm.bootstrap.utils;

/**
 * Puts the trace id into the current thread's name while a log line is written, and takes it out
 * again.
 */
public class ThreadUtils {

    private static final ThreadLocal<String> ORIGINAL_NAME = new ThreadLocal<String>();

    public static void updateThreadName(String traceId, boolean enabled) {
        if (!enabled || StringUtils.isBlank(traceId) || ORIGINAL_NAME.get() != null) {
            return;
        }
        Thread thread = Thread.currentThread();
        ORIGINAL_NAME.set(thread.getName());
        thread.setName(thread.getName() + " [traceId=" + traceId + "]");
    }

    public static void resetThreadName() {
        String name = ORIGINAL_NAME.get();
        if (name != null) {
            Thread.currentThread().setName(name);
            ORIGINAL_NAME.remove();
        }
    }
}
