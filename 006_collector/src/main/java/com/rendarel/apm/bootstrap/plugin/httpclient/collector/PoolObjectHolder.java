package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection pools created by the application, kept so that their state can be read at
 * harvest time, and a sequence for naming them.
 */
public class PoolObjectHolder {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private static final CopyOnWriteArrayList<Object> POOL_LIST = new CopyOnWriteArrayList<Object>();

    public static Integer acquireSequence() {
        return SEQUENCE.incrementAndGet();
    }

    public static void register(Object pool) {
        if (pool != null) {
            POOL_LIST.addIfAbsent(pool);
        }
    }

    public static CopyOnWriteArrayList<Object> getPoolList() {
        return POOL_LIST;
    }
}
