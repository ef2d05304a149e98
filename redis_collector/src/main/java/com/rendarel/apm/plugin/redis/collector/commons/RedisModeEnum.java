package com.rendarel.apm.plugin.redis.collector.commons;

/**
 * How the client reaches Redis, reported in the client info row by its code.
 */
public enum RedisModeEnum {
    STANDALONE("standalone"),
    SENTINEL("sentinel"),
    CLUSTER("cluster"),
    MASTER_SLAVE("master_slave");

    private final String code;

    RedisModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static RedisModeEnum getEnvByCode(String code) {
        for (RedisModeEnum mode : values()) {
            if (mode.code.equals(code)) {
                return mode;
            }
        }
        return null;
    }
}
