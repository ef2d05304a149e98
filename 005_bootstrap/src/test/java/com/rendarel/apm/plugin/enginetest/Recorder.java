/*
 * Interceptor for the engine tests that prints one "EV" line per phase to stdout. Each line holds
 * the class, the method, the arguments and then the target class, the throwable or the result, so
 * a test can read the program's output and check the order of calls. Rewrite and Thrower extend it
 * and keep its logging for the phases they do not override.
 */
package com.rendarel.apm.plugin.enginetest;

import com.rendarel.apm.bootstrap.Interceptor;

import java.util.Arrays;

/** Prints each call it sees. */
public class Recorder implements Interceptor {
    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        // The target is printed as its class name, or null when none is passed.
        System.out.println("EV onStart " + className + " " + methodName + " " + Arrays.toString(args) + " target="
                + (target == null ? null : target.getClass().getName()));
        // Returns null, where Rewrite returns an array of replacement arguments.
        return null;
    }

    @Override
    public void onError(Object target, Object[] args, Throwable t, String className, String methodName) {
        System.out.println("EV onError " + className + " " + methodName + " " + Arrays.toString(args) + " " + t);
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        System.out.println("EV onFinally " + className + " " + methodName + " " + Arrays.toString(args) + " " + result);
    }
}
