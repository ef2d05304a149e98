/*
 * Interceptor whose onStart and onFinally throw, while onError is inherited and still prints. This
 * lets a test watch how an exception thrown inside an interceptor is treated.
 */
package com.rendarel.apm.plugin.enginetest;

/** Fails in every phase. */
public class Thrower extends Recorder {
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        throw new IllegalArgumentException("interceptor bug");
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        throw new IllegalArgumentException("interceptor bug");
    }
}
