package com.rendarel.apm.bootstrap.config;

/**
 * Who this application is: apm.envId (a number, 0 when unset), apm.domainId, apm.domainType.
 */
public class IdentityConfigManager {

    public static long getEnvId() {
        return AgentSettings.getLong("apm.envId", 0L);
    }

    public static String getDomainId() {
        return AgentSettings.get("apm.domainId");
    }

    public static String getDomainType() {
        return AgentSettings.get("apm.domainType");
    }
}
