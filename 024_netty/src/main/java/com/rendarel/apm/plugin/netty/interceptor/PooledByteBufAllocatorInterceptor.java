/*
 * Captures Netty pooled-allocator memory metrics once. When newDirectBuffer finishes for the first
 * time, it reads the private static DIRECT_MEMORY_LIMIT from PlatformDependent by reflection. It
 * then hands that limit and the allocator's metric() to NettyMemoryCollector. Later calls skip
 * this work, and exceptions from the intercepted method go to the collector's exception
 * aggregator.
 */
package com.rendarel.apm.plugin.netty.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.netty.collector.NettyMemoryCollector;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.internal.PlatformDependent;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class PooledByteBufAllocatorInterceptor implements Interceptor {

    /**
     * getAndSet(false) lets only one caller pass even when calls race. Because the flag is cleared
     * before the capture runs, a failed capture is not retried.
     */
    private AtomicBoolean isFirstIncrease = new AtomicBoolean(true);


    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        NettyMemoryCollector.onThrowable(e);

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        // netty内存指标监控
        if (isFirstIncrease.getAndSet(false)) {
            try {
                Field limitFiled = PlatformDependent.class.getDeclaredField("DIRECT_MEMORY_LIMIT");
                limitFiled.setAccessible(true);
                // The argument is null because the field is static; the boxed Long is unboxed to
                // long by the cast.
                long limit = (long) limitFiled.get(null);
                NettyMemoryCollector.setDirectMemoryLimit(limit);
                // object is the allocator whose newDirectBuffer was intercepted.
                PooledByteBufAllocator pooledByteBufAllocator = (PooledByteBufAllocator) object;
                NettyMemoryCollector.setPooledMetric(pooledByteBufAllocator.metric());
            } catch (Exception ex) {
                LogFactory.getLogger().log(Level.SEVERE, "Failed to get netty pooled memory metrics", ex);
            }
        }
    }
}
