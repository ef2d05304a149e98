/*
 * Builds the single "memory" monitoring row for Netty: direct memory in use plus the configured
 * direct-memory limit. Usage is not cached; it is summed from the allocator metrics each time a
 * row is built. The metric objects and the limit are supplied through NettyMemoryCollector's
 * static setters, which the allocator interceptors call.
 */
package com.rendarel.apm.plugin.netty.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import io.netty.buffer.ByteBufAllocatorMetric;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class NettyMemoryAggregator extends NonePrimaryKeyAggregator {

    private AtomicLong directMemoryCounter = new AtomicLong();
    /**
     * Stays null until the pooled allocator interceptor hands over its metric; the unpooled field
     * below works the same way.
     */
    private ByteBufAllocatorMetric pooledMetric;
    private ByteBufAllocatorMetric unpooledMetric;
    /**
     * Holds 0, the long default, until a setter supplies Netty's limit.
     */
    private long directMemoryLimit;

    public String getName() {
        return "memory";
    }

    public List<MonitorDataRow> getAllStatus() {
        return null;
    }

    public MonitorDataRow constructItemRow() {
        MonitorDataRow result = new MonitorDataRow();
        result.put("directMemoryUsage", getdirectMemoryUsage());
        // The limit is reported as stored, with no conversion.
        result.put("maxDirectMemory", directMemoryLimit);

        return result;
    }

    public AtomicLong getDirectMemoryCounter() {
        return directMemoryCounter;
    }

    public void setDirectMemoryCounter(AtomicLong directMemoryCounter) {
        this.directMemoryCounter = directMemoryCounter;
    }

    public void setPooledMetric(ByteBufAllocatorMetric pooledMetric) {
        this.pooledMetric = pooledMetric;
    }

    public void setUnpooledMetric(ByteBufAllocatorMetric unpooledMetric) {
        this.unpooledMetric = unpooledMetric;
    }

    /**
     * Adds usedDirectMemory() from each metric that has been set and skips null ones. With none
     * set the result is 0; with pooled at 4096 and unpooled at 1024 it is 5120.
     */
    public long getdirectMemoryUsage() {
        long directMemoryUsage = 0;
        if (!Objects.isNull(pooledMetric)) {
            directMemoryUsage += pooledMetric.usedDirectMemory();
        }
        if (!Objects.isNull(unpooledMetric)) {
            directMemoryUsage += unpooledMetric.usedDirectMemory();
        }
        return directMemoryUsage;
    }

    public long getDirectMemoryLimit() {
        return directMemoryLimit;
    }

    public void setDirectMemoryLimit(long directMemoryLimit) {
        this.directMemoryLimit = directMemoryLimit;
    }
}
