/*
 * Holds one process-wide collector for Lettuce client info and master-node changes. The
 * interceptors feed it: client constructors set the version and mode, and the partition and
 * known-node hooks report masters through onClusterSwitch. Both aggregators are static and shared
 * by every caller.
 */
package com.rendarel.apm.plugin.lettuce.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.redis.collector.ClientInfoAggregator;
import com.rendarel.apm.plugin.redis.collector.MasterSwitchAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.List;
import java.util.Map;

/**
 * Singleton collector of the Lettuce client info and master changes. Command metrics go to the
 * shared RedisCollector.
 */
public class LettuceCollector extends Collector {

    /**
     * Created before the static block below runs, because static initializers run in textual
     * order; placed below the block, INSTANCE would still be null inside it.
     */
    private static final LettuceCollector INSTANCE = new LettuceCollector();

    private static final MasterSwitchAggregator MASTER_SWITCH_AGGREGATOR = new MasterSwitchAggregator();

    private static final ClientInfoAggregator LETTUCE_INFO_AGGREGATOR = new ClientInfoAggregator();

    static {
        // Both aggregators are attached before register(), so the collector already holds them
        // once it is registered.
        INSTANCE.addModelAggregator(MASTER_SWITCH_AGGREGATOR);
        INSTANCE.addModelAggregator(LETTUCE_INFO_AGGREGATOR);
        INSTANCE.register();
    }

    public static LettuceCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Static because the version belongs to no particular instance; ConstructorInterceptor calls
     * it after each client constructor.
     */
    public static void setLettuceVersion(String version) {
        LETTUCE_INFO_AGGREGATOR.setClientVersion(version);
    }

    /**
     * Turns the code string into a RedisModeEnum via getEnvByCode and returns this, so that
     * SetKnownNodesInterceptor can chain onClusterSwitch.
     */
    public LettuceCollector mode(String mode) {
        LETTUCE_INFO_AGGREGATOR.setMode(RedisModeEnum.getEnvByCode(mode));
        return this;
    }

    /**
     * Null or empty lists are ignored, so the last known masters are kept.
     */
    public void onClusterSwitch(List<String> masterNode) {
        if (masterNode == null || masterNode.isEmpty()) {
            return;
        }
        // Both aggregators receive the same list object.
        MASTER_SWITCH_AGGREGATOR.clusterSwitch(masterNode);
        LETTUCE_INFO_AGGREGATOR.setClusterNodes(masterNode);
    }

    @Override
    public void parseParameter(Map<String, String> params) {
        // do nothing
    }

    @Override
    public String getCollectorName() {
        // Name under which this collector's rows appear; the test reads its clientInfo rows under
        // Lettuce.
        return "Lettuce";
    }
}
