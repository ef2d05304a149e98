/*
 * Each constant carries one fixed string, read back through toString(), so a constant can be
 * passed wherever the attribute text is expected.
 */
package com.rendarel.apm.bootstrap.otel;

/**
 * OpenTelemetry semantic-convention attribute keys and values; toString() gives the key.
 */
public enum ConstantsTrace {
    AttributeDBConnectionString("db.connection_string"),
    AttributeDBStatement("db.statement"),
    AttributeDBSystem("db.system"),
    /**
     * A value for db.system, not a key itself.
     */
    AttributeDBSystemRedis("redis"),
    AttributeExceptionMessage("exception.message"),
    AttributeExceptionType("exception.type");

    private final String key;

    ConstantsTrace(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
