package com.rendarel.apm.bootstrap.collector.api;

import java.util.LinkedHashMap;

/**
 * One harvested row: column name to value, in insertion order.
 */
public class MonitorDataRow extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
