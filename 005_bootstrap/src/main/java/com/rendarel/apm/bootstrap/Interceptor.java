package com.rendarel.apm.bootstrap;

/**
 * Runs around a hooked method. onStart may return an array of the parameter count to replace the
 * arguments; onError sees a throw (which is rethrown); onFinally always runs last.
 */
public interface Interceptor {

    Object[] onStart(Object target, Object[] args, String className, String methodName);

    void onError(Object target, Object[] args, Throwable t, String className, String methodName);

    void onFinally(Object target, Object[] args, Object result, String className, String methodName);
}
