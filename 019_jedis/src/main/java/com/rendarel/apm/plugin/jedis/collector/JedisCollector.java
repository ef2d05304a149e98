/*
 * Holds the single Jedis collector and the static helpers that the Jedis interceptors call. Class
 * initialization wires three aggregators into the instance and registers it: master switches,
 * client info and pools. Interceptors then push data in: the client version and mode go to the
 * client-info aggregator, cluster master lists go to both the switch and client-info aggregators,
 * and new pools go to the pool aggregator. Connection ids are registered in the shared Redis
 * connection-id map.
 */
package com.rendarel.apm.plugin.jedis.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.redis.collector.ClientInfoAggregator;
import com.rendarel.apm.plugin.redis.collector.MasterSwitchAggregator;
import com.rendarel.apm.plugin.redis.collector.RedisDetailAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class JedisCollector extends Collector {

    private static final JedisCollector INSTANCE = new JedisCollector();

    private static final MasterSwitchAggregator MASTER_SWITCH_AGGREGATOR = new MasterSwitchAggregator();

    private static final ClientInfoAggregator JEDIS_INFO_AGGREGATOR = new ClientInfoAggregator();

    private static final JedisClusterPoolAggregator JEDIS_POOL_AGGREGATOR = new JedisClusterPoolAggregator();

    static {
        // set aggregator
        INSTANCE.addModelAggregator(MASTER_SWITCH_AGGREGATOR);
        INSTANCE.addModelAggregator(JEDIS_INFO_AGGREGATOR);
        INSTANCE.addModelAggregator(JEDIS_POOL_AGGREGATOR);

        // Static initializers run in text order, so this block must stay after the aggregator
        // fields; placed above them, it would add null aggregators. register runs only once all
        // three are added.
        INSTANCE.register();
    }

    /**
     * get the singleton instance
     */
    public static JedisCollector getInstance() {
        return INSTANCE;
    }

    public static void setJedisVersion(String version) {
        JEDIS_INFO_AGGREGATOR.setClientVersion(version);
    }

    public static String registerConnectionResource(String host, String port) {
        String connectionId = host;
        if (RedisDetailAggregator.isRedisDistinguishPort()) {
            StringBuilder sb = new StringBuilder(22);
            sb.append(host).append(":").append(port);
            connectionId = sb.toString();
            RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(connectionId);
        }
        else {
            RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(host);
        }
        return connectionId;
    }

    /**
     * Registers the given id as is, for callers that have already built it, and returns it
     * unchanged.
     */
    public static String registerConnectionResourceByHost(String connectionId) {
        RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.registerResource(connectionId);
        return connectionId;
    }

    // returns the text between the last '{' and the following '}', or the input unchanged
    public static String getHostAndPortFromConnection(String connectionInfo) {
        // Example: for "Conn{h:6379}", lastIndexOf gives 4, so i = 5, j = 11 and the result is
        // "h:6379". With no '{', lastIndexOf is -1, i is 0 and the input comes back; a trailing
        // "{}" makes j equal i, and a missing '}' makes j -1, and both also return the input.
        int i = connectionInfo.lastIndexOf("{") + 1;
        if (i <= 0) {
            return connectionInfo;
        }

        int j = connectionInfo.indexOf("}", i);
        if (j <= i) {
            return connectionInfo;
        }

        return connectionInfo.substring(i, j);
    }


    public JedisCollector mode(String mode) {
        // Sets the mode on the shared client-info aggregator and returns this so calls can chain.
        JEDIS_INFO_AGGREGATOR.setMode(RedisModeEnum.getEnvByCode(mode));
        return this;
    }

    public void onClusterSwitch(List<String> masterNode) {
        // Null or empty lists are dropped, so neither aggregator ever records an empty master set.
        if (masterNode == null || masterNode.isEmpty()) {
            return;
        }
        MASTER_SWITCH_AGGREGATOR.clusterSwitch(masterNode);
        JEDIS_INFO_AGGREGATOR.setClusterNodes(masterNode);
    }

    @Override
    public void parseParameter(Map<String, String> params) {
        // do nothing
    }

    @Override
    public String getCollectorName() {
        return "Jedis";
    }

    public void onJedisPoolCreated(String hostAndPort, GenericObjectPool pool) {
        // The pool is recorded in the pool aggregator under its host:port string.
        JEDIS_POOL_AGGREGATOR.register(hostAndPort,pool);
    }
}
