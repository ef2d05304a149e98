package com.rendarel.apm.plugin.redis.collector.commons;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Command rules shared by the Redis plugins. Names are lowercase.
 */
public class RedisTransformHelper {

    /**
     * Connection housekeeping that the clients send on their own; these get no span and no
     * metrics.
     */
    public static final Set<String> NOT_INTERCEPTOR_METHOD_NAMES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("auth", "select", "ping", "quit", "echo", "hello", "client",
                    "readonly", "readwrite", "cluster", "sentinel", "role")));

    /**
     * Read commands that answer null for a missing key or element, so a null result is a miss.
     */
    private static final Set<String> HIT_METHOD_NAMES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("get", "getex", "getdel", "getset", "hget", "lindex", "lpop",
                    "rpop", "spop", "srandmember", "zscore", "zrank", "zrevrank", "rpoplpush", "lmove")));

    private RedisTransformHelper() {
    }

    public static boolean isHitMethod(String methodName) {
        return methodName != null && HIT_METHOD_NAMES.contains(methodName.toLowerCase());
    }
}
