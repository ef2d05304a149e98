/*
 * Holds the agent's Instrumentation in a volatile static field, so the value set at start is seen
 * by every thread; it is null until set.
 */
package com.rendarel.apm.bootstrap.utils;

import java.lang.instrument.Instrumentation;

/**
 * The agent's Instrumentation, set at start.
 */
public class AgentUtils {

    private static volatile Instrumentation instrumentation;

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static void setInstrumentation(Instrumentation inst) {
        instrumentation = inst;
    }
}
