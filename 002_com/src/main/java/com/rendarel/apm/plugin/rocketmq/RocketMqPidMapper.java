package com.rendarel.apm.plugin.rocketmq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client ids (as the agent reformats them) and the process id or instance name behind each.
 */
public class RocketMqPidMapper {

    private static final Map<String, String> PIDS = new ConcurrentHashMap<String, String>();

    private RocketMqPidMapper() {
    }

    public static void register(String clientId, String pid) {
        if (clientId != null && pid != null) {
            PIDS.put(clientId, pid);
        }
    }

    /**
     * Null when the client id was never registered.
     */
    public static String getPid(String clientId) {
        return clientId == null ? null : PIDS.get(clientId);
    }
}
