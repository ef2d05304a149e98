package com.rendarel.apm.bootstrap.plugin.sql;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each distinct resource name (a connection URL, a host) a small id, the same id every
 * time the name is registered again.
 */
public class ResourceIdRegistry {

    private final ConcurrentMap<String, Integer> ids = new ConcurrentHashMap<String, Integer>();

    private final AtomicInteger sequence = new AtomicInteger();

    public Integer registerResource(String resource) {
        if (resource == null) {
            return null;
        }
        return ids.computeIfAbsent(resource, k -> sequence.incrementAndGet());
    }

    /**
     * The names registered so far.
     */
    public Set<String> getResources() {
        return ids.keySet();
    }
}
