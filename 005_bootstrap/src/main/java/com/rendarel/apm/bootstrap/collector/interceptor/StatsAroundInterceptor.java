package com.rendarel.apm.bootstrap.collector.interceptor;

/**
 * Marks stats that are timed around a call (onStart, then onFinally or onThrowable).
 */
public interface StatsAroundInterceptor {
}
