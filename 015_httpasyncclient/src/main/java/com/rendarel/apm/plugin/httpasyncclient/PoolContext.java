/*
 * String constants for span tag names and pool-stat labels; PoolInfoUtils uses the before and
 * after names as tag keys and the four connection labels inside the tag text.
 */
package com.rendarel.apm.plugin.httpasyncclient;

public final class PoolContext {

    public static final String POOL_INFO_BEFORE = "Pool info before calling the method";
    public static final String POOL_INFO_AFTER = "Pool info after calling the method";
    public static final String LEASED_CONNECTION = "Leased Connections";
    public static final String AVAILABLE_CONNECTION = "Available Connections";
    public static final String PENDING_REQUESTS = "Pending Requests";
    public static final String MAX_ALLOWED_CONNECTION = "Max Allowed Connections";
    public static final String POOL_ID = "poolId";

}
