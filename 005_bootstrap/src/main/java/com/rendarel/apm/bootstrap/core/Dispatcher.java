/*
 * Gives each woven hook an id on registration, storing a Hook in an array that doubles when full,
 * and on each call looks up that hook's interceptor, making it through the installed Factory on
 * first use. A per-thread flag skips any hook reached while another hook call is running on the
 * same thread. Throwables from interceptors are logged and swallowed. A hook whose interceptor
 * cannot be made is marked failed and is never retried, so its later calls do nothing.
 */
package com.rendarel.apm.bootstrap.core;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Called by the code the agent weaves into hooked methods. Each hook has an id that names the
 * target's class loader and the interceptor's class; the interceptor is made on the hook's first
 * call (through the factory the agent installs) and reused. Nothing an interceptor throws reaches
 * the application, and hooks fired by interceptor code itself are skipped.
 */
public final class Dispatcher {

    /**
     * Makes an interceptor in a class loader that sees the target's loader and the plugins.
     */
    public interface Factory {
        /**
         * A null target loader stands for the boot loader, since register stores a null loader
         * that way.
         */
        Interceptor create(ClassLoader targetLoader, String interceptorClass) throws Throwable;
    }

    private static final class Hook {
        /**
         * Weak so a hook does not keep the application's class loader alive; once that loader is
         * collected, creating the interceptor fails and the hook is marked failed.
         */
        final WeakReference<ClassLoader> loader;
        final String interceptorClass;
        /**
         * Volatile so the lock-free read in interceptor(id) sees an interceptor built under the
         * lock on another thread.
         */
        volatile Interceptor interceptor;
        volatile boolean failed;

        Hook(ClassLoader loader, String interceptorClass) {
            this.loader = loader == null ? null : new WeakReference<ClassLoader>(loader);
            this.interceptorClass = interceptorClass;
        }
    }

    /**
     * A one-element array per thread lets the flag be flipped in place without calling set on the
     * ThreadLocal; while it is true, an interceptor that calls a hooked method does not enter any
     * interceptor again.
     */
    private static final ThreadLocal<boolean[]> INSIDE = ThreadLocal.withInitial(() -> new boolean[1]);

    private static volatile Factory factory;

    /**
     * Volatile so readers see the grown array; existing Hook entries are kept in place by copyOf,
     * so ids already handed out stay valid.
     */
    private static volatile Hook[] hooks = new Hook[64];

    /**
     * Changed only inside the synchronized register, so ids are unique and dense starting from 0.
     */
    private static int hookCount;

    private Dispatcher() {
    }

    public static void setFactory(Factory f) {
        factory = f;
    }

    /**
     * A new hook id for an interceptor of a class defined by this loader (null = boot loader).
     */
    public static synchronized int register(ClassLoader loader, String interceptorClass) {
        // When the 65th hook is registered, the table grows from 64 to 128 slots before storing
        // it.
        if (hookCount == hooks.length) {
            hooks = Arrays.copyOf(hooks, hooks.length * 2);
        }
        hooks[hookCount] = new Hook(loader, interceptorClass);
        // Returns the slot just filled and then advances the count, so the first hook gets id 0.
        return hookCount++;
    }

    public static Object[] onStart(int id, Object self, Object[] args, String className, String methodName) {
        boolean[] inside = INSIDE.get();
        if (inside[0]) {
            // A nested hook call returns null, the same result as when no interceptor exists.
            return null;
        }
        inside[0] = true;
        try {
            Interceptor interceptor = interceptor(id);
            return interceptor == null ? null : interceptor.onStart(self, args, className, methodName);
        } catch (Throwable t) {
            logFailure(id, "onStart", t);
            return null;
        } finally {
            // Cleared in finally so that the flag is reset on this thread even when the
            // interceptor throws.
            inside[0] = false;
        }
    }

    public static void onError(int id, Object self, Object[] args, Throwable error, String className,
                               String methodName) {
        boolean[] inside = INSIDE.get();
        if (inside[0]) {
            return;
        }
        inside[0] = true;
        try {
            Interceptor interceptor = interceptor(id);
            if (interceptor != null) {
                interceptor.onError(self, args, error, className, methodName);
            }
        } catch (Throwable t) {
            logFailure(id, "onError", t);
        } finally {
            inside[0] = false;
        }
    }

    public static void onFinally(int id, Object self, Object[] args, Object result, String className,
                                 String methodName) {
        boolean[] inside = INSIDE.get();
        if (inside[0]) {
            return;
        }
        inside[0] = true;
        try {
            Interceptor interceptor = interceptor(id);
            if (interceptor != null) {
                interceptor.onFinally(self, args, result, className, methodName);
            }
        } catch (Throwable t) {
            logFailure(id, "onFinally", t);
        } finally {
            inside[0] = false;
        }
    }

    private static Interceptor interceptor(int id) {
        Hook[] table = hooks;
        // An id outside the table or an empty slot yields null instead of an exception.
        Hook hook = id >= 0 && id < table.length ? table[id] : null;
        // Failed hooks return at once, so a broken interceptor costs one check per call.
        if (hook == null || hook.failed) {
            return null;
        }
        Interceptor interceptor = hook.interceptor;
        if (interceptor != null) {
            return interceptor;
        }
        // The lock is per hook, so different hooks can build their interceptors at the same time
        // while duplicate builds for one hook are avoided.
        synchronized (hook) {
            if (hook.interceptor == null && !hook.failed) {
                ClassLoader loader = hook.loader == null ? null : hook.loader.get();
                Factory f = factory;
                try {
                    // A null loader field means the boot loader and is allowed; a non-null field
                    // whose loader has been collected, or a missing factory, counts as failure.
                    if (f == null || (hook.loader != null && loader == null)) {
                        throw new IllegalStateException("no factory or loader gone");
                    }
                    hook.interceptor = f.create(loader, hook.interceptorClass);
                } catch (Throwable t) {
                    // The failure is permanent for this hook, even if a factory is installed
                    // later.
                    hook.failed = true;
                    LogFactory.getLogger().log(Level.SEVERE, "cannot make interceptor " + hook.interceptorClass, t);
                }
            }
            // Null after a failure, which the callers treat as having no interceptor.
            return hook.interceptor;
        }
    }

    private static void logFailure(int id, String phase, Throwable t) {
        Hook hook = hooks[id];
        LogFactory.getLogger().log(Level.SEVERE,
                "interceptor " + (hook == null ? "?" : hook.interceptorClass) + " failed in " + phase, t);
    }
}
