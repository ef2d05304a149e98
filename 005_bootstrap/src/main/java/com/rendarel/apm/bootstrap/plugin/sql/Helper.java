package com.rendarel.apm.bootstrap.plugin.sql;

/**
 * Registries shared by the database plugins.
 */
public class Helper {

    /**
     * Ids of the database targets (connection URLs) seen so far.
     */
    public static final ResourceIdRegistry CONNECTION_TARGET_MAP = new ResourceIdRegistry();
}
