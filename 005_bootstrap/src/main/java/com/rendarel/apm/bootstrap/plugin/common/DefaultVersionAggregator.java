/*
 * Holds one version string set by a plugin and turns it into a one-column row named version each
 * time a row is built.
 */
package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

/**
 * Reports the version of the library a plugin found.
 */
public class DefaultVersionAggregator extends NonePrimaryKeyAggregator {

    private volatile String version;

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getName() {
        return "version";
    }

    @Override
    public MonitorDataRow constructItemRow() {
        // Until setVersion gets a non-null value, no row is produced.
        if (version == null) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("version", version);
        return row;
    }
}
