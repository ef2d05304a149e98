package com.rendarel.apm.plugin.gaussdb.zenith.collector;

/**
 * Settings of the GaussDb collector (collector.GaussDb.*).
 */
public class GaussDbConfig {

    private volatile boolean parseOriginSql = false;

    /**
     * Whether spans also carry the SQL with its parameter values written in (parseOriginSql).
     */
    public boolean isParseOriginSql() {
        return parseOriginSql;
    }

    /**
     * A null argument restores the default (false).
     */
    public void setParseOriginSql(Boolean parseOriginSql) {
        this.parseOriginSql = parseOriginSql != null && parseOriginSql;
    }
}
