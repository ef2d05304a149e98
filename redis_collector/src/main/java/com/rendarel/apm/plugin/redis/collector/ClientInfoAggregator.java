package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * One row about the client: its jar version, how it reaches Redis, the nodes it was given or
 * found, and the connection ids registered so far. A client that never reports a mode is
 * standalone.
 */
public class ClientInfoAggregator extends NonePrimaryKeyAggregator {

    private volatile String clientVersion;

    private volatile RedisModeEnum mode;

    private volatile List<String> clusterNodes;

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setMode(RedisModeEnum mode) {
        this.mode = mode;
    }

    public void setClusterNodes(List<String> clusterNodes) {
        this.clusterNodes = clusterNodes == null ? null : new ArrayList<String>(clusterNodes);
    }

    @Override
    public String getName() {
        return "clientInfo";
    }

    @Override
    public MonitorDataRow constructItemRow() {
        MonitorDataRow row = new MonitorDataRow();
        row.put("version", clientVersion);
        row.put("mode", (mode == null ? RedisModeEnum.STANDALONE : mode).getCode());
        List<String> nodes = clusterNodes;
        row.put("nodes", nodes == null ? "" : String.join(",", nodes));
        row.put("connections", String.join(",", RedisDetailAggregator.REDIS_CONNECTION_ID_MAP.getResources()));
        return row;
    }
}
