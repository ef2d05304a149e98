package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

/**
 * Section stats of the statements run on one database connection target.
 */
public class ConnectionStats extends DefaultSectionStats {
}
