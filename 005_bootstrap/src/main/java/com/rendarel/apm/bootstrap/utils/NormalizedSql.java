package com.rendarel.apm.bootstrap.utils;

/**
 * A SQL statement with its literals taken out, and the parameter text taken out of it.
 */
public interface NormalizedSql {

    String getNormalizedSql();

    String getParseParameter();
}
