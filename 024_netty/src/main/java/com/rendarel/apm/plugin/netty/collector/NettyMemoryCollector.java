/*
 * Process-wide collector named "Netty" that owns one memory aggregator and one exception
 * aggregator. Loading the class attaches both aggregators and registers the single instance. The
 * static setters forward values to the shared memory aggregator and tag the collector through
 * CollectorManager. onThrowable passes errors to the exception aggregator.
 */
package com.rendarel.apm.plugin.netty.collector;

import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;

import io.netty.buffer.ByteBufAllocatorMetric;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class NettyMemoryCollector extends Collector {

    public static final String NETTY = "Netty";
    /**
     * Static fields initialise in textual order, so INSTANCE exists before the aggregators and the
     * static block below.
     */
    public static final NettyMemoryCollector INSTANCE = new NettyMemoryCollector();
    private static final NettyMemoryAggregator NETTY_MEMORY_AGGREGATOR = new NettyMemoryAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    static {
        // This block must follow the aggregator field declarations; placed earlier, it would add
        // null aggregators.
        INSTANCE.addModelAggregator(NETTY_MEMORY_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.register();
    }

    public static NettyMemoryCollector getInstance() {
        return INSTANCE;
    }

    /**
     * The body is empty, so any configuration parameters passed in are ignored.
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    @Override
    public String getCollectorName() {
        return NETTY;
    }

    /**
     * Sets both the counter and the limit on the aggregator in one call.
     */
    public static void setDirectMemoryCounter(AtomicLong counter, long directMemoryLimit) {
        CollectorManager.addTag(NETTY);
        NETTY_MEMORY_AGGREGATOR.setDirectMemoryCounter(counter);
        NETTY_MEMORY_AGGREGATOR.setDirectMemoryLimit(directMemoryLimit);
    }

    /**
     * Each setter adds the tag as well as storing its value, so whichever setter runs first marks
     * Netty as present.
     */
    public static void setPooledMetric(ByteBufAllocatorMetric pooledMetric) {
        CollectorManager.addTag(NETTY);
        NETTY_MEMORY_AGGREGATOR.setPooledMetric(pooledMetric);
    }

    public static void setUnpooledMetric(ByteBufAllocatorMetric unpooledMetric) {
        CollectorManager.addTag(NETTY);
        NETTY_MEMORY_AGGREGATOR.setUnpooledMetric(unpooledMetric);
    }

    public static void setDirectMemoryLimit(long directMemoryLimit) {
        CollectorManager.addTag(NETTY);
        NETTY_MEMORY_AGGREGATOR.setDirectMemoryLimit(directMemoryLimit);
    }

    public static void onThrowable(Throwable t) {
        EXCEPTION_AGGREGATOR.onThrowable(t);
    }
}
