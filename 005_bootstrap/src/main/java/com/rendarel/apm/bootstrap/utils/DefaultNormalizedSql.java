/*
 * Holds a normalized SQL string and a parameter string. Both are stored as given and returned
 * unchanged by the NormalizedSql getters.
 */
package com.rendarel.apm.bootstrap.utils;

public class DefaultNormalizedSql implements NormalizedSql {

    private final String sql;
    private final String parameter;

    public DefaultNormalizedSql(String sql, String parameter) {
        this.sql = sql;
        this.parameter = parameter;
    }

    @Override
    public String getNormalizedSql() {
        return sql;
    }

    @Override
    public String getParseParameter() {
        return parameter;
    }
}
