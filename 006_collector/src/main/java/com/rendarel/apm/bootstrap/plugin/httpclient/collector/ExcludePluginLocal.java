package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 * Set to TRUE on a thread while the agent itself makes HTTP calls, so they add no HttpClient
 * metrics.
 */
public class ExcludePluginLocal {

    public static final ThreadLocal<Boolean> EXCLUDE_PLUGIN_FLAG = new ThreadLocal<Boolean>();
}
