package com.rendarel.apm.plugin.redis.collector.commons;

/**
 * Span tag keys of the Redis plugins, used by name.
 */
public enum RedisTags {
    hit,
    host,
    option
}
