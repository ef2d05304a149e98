package com.rendarel.apm.plugin.rocketmq;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread state the RocketMQ interceptors hand to each other within one client call.
 */
public final class RocketMqContext {

    /**
     * Filled by a pull call, read by the pull callback's constructor on the same thread, which
     * keeps the map; the pull call then removes it.
     */
    public static final ThreadLocal<Map<String, Object>> CONTEXT_LOCAL = new ThreadLocal<Map<String, Object>>();

    /**
     * The name server of the client whose call runs on this thread.
     */
    public static final ThreadLocal<String> NAMESERVER_LOCAL = new ThreadLocal<String>();

    /**
     * TRUE while a push consumer's listener consumes a batch on this thread.
     */
    public static final ThreadLocal<Boolean> IS_IN_CONSUME_LOCAL = new ThreadLocal<Boolean>();

    /**
     * The exception the listener threw for the batch consumed on this thread.
     */
    public static final ThreadLocal<Throwable> CONSUME_EXCEPTION_LOCAL = new ThreadLocal<Throwable>();

    private RocketMqContext() {
    }

    /**
     * This thread's context map, a new one when none is set.
     */
    public static Map<String, Object> getContext() {
        Map<String, Object> context = CONTEXT_LOCAL.get();
        if (context == null) {
            context = new HashMap<String, Object>();
            CONTEXT_LOCAL.set(context);
        }
        return context;
    }
}
