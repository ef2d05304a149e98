/*
 * Holds one process-wide collector with a single ClientInfoAggregator, which receives the Redisson
 * version, mode and node list. The static block attaches the aggregator and registers the
 * collector once, when the class is first initialized.
 */
package com.rendarel.apm.plugin.redisson.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.redis.collector.ClientInfoAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.List;
import java.util.Map;

/**
 * Singleton collector of the Redisson client info: version, mode and configured nodes. Command
 * metrics go to the shared RedisCollector.
 */
public class RedissonCollector extends Collector {

    private static final RedissonCollector INSTANCE = new RedissonCollector();

    private static final ClientInfoAggregator REDISSON_INFO_AGGREGATOR = new ClientInfoAggregator();

    static {
        // Runs after both static fields above are assigned, because static initializers run in
        // declaration order.
        INSTANCE.addModelAggregator(REDISSON_INFO_AGGREGATOR);
        INSTANCE.register();
    }

    public static RedissonCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Static, so it can be called without the instance. It and the instance setters all write the
     * same shared aggregator.
     */
    public static void setRedissonVersion(String version) {
        REDISSON_INFO_AGGREGATOR.setClientVersion(version);
    }

    public RedissonCollector mode(String mode) {
        // The mode code is mapped through RedisModeEnum.getEnvByCode. Returning this lets calls be
        // chained.
        REDISSON_INFO_AGGREGATOR.setMode(RedisModeEnum.getEnvByCode(mode));
        return this;
    }

    public void setClusterNodes(List<String> nodes) {
        REDISSON_INFO_AGGREGATOR.setClusterNodes(nodes);
    }

    @Override
    public void parseParameter(Map<String, String> params) {
        // do nothing
    }

    @Override
    public String getCollectorName() {
        return "Redisson";
    }
}
