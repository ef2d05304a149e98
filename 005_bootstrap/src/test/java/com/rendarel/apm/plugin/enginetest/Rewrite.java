/*
 * Replaces Recorder's onStart only, so no onStart line is printed; the onError and onFinally lines
 * are still logged.
 */
package com.rendarel.apm.plugin.enginetest;

/** Replaces the arguments. */
public class Rewrite extends Recorder {
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // The same two values are returned on every call, whatever the method or the original
        // arguments.
        return new Object[] { "changed", 7 };
    }
}
