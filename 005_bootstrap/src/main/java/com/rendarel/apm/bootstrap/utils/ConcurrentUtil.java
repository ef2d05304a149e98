package com.rendarel.apm.bootstrap.utils;

import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentUtil {

    /**
     * Raises the value to candidate when candidate is larger.
     */
    public static void setMaxValue(AtomicLong value, long candidate) {
        long current;
        while ((current = value.get()) < candidate) {
            if (value.compareAndSet(current, candidate)) {
                return;
            }
        }
    }
}
