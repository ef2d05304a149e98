/*
 * Records driver SQL through static hooks as per-SQL and per-target statistics, plus exceptions
 * and the driver version. A statement's state lives in a thread-local Context. onConnectionStart
 * creates it and starts timing the target, and onStart adds the SQL's own timing. The exception
 * hooks add errors to the stats present, onConnectionEnd closes the target part, and onFinally
 * removes the Context and closes the SQL part. Loading the class builds the single instance, adds
 * the four aggregators and registers it.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQL metrics of the database driver: per SQL text (model "sql"), per connection target (model
 * "connection", with connections opened and closed), exceptions and the driver version. A
 * statement is recorded between onConnectionStart/onStart and onConnectionEnd/onFinally on its
 * thread. Registers itself on class load.
 */
public class GaussDbCollector extends Collector {

    public static final String COLLECTOR_NAME = "GaussDb";

    public static final GaussDbConfig CONFIG = new GaussDbConfig();

    public static final SqlAggregator SQL_AGGREGATOR = new SqlAggregator();

    public static final ConnectionAggregator CONNECTION_AGGREGATOR = new ConnectionAggregator();

    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    /**
     * Assigned in the static block below, after the aggregators it registers exist.
     */
    public static final GaussDbCollector INSTANCE;

    /**
     * The statement running on this thread.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>();

    /**
     * Connection target by the id Helper.CONNECTION_TARGET_MAP gave it.
     */
    private static final Map<Integer, String> TARGETS = new ConcurrentHashMap<Integer, String>();

    static {
        INSTANCE = new GaussDbCollector();
        INSTANCE.addModelAggregator(SQL_AGGREGATOR);
        INSTANCE.addModelAggregator(CONNECTION_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
        INSTANCE.register();
    }

    /**
     * Per-statement state: the target and SQL stats, each with the start time its onStart
     * returned.
     */
    private static final class Context {
        ConnectionTargetStats connection;
        long connectionStart;
        SqlStats sql;
        long sqlStart;
    }

    public static void setDriverVersion(String version) {
        VERSION_AGGREGATOR.setVersion(version);
    }

    public static void onConnectionCreated(Integer connectionId) {
        if (connectionId != null) {
            // A null id is ignored. An id with no known URL counts against the id as text.
            CONNECTION_AGGREGATOR.getValue(getConnectionTarget(connectionId)).onCreated();
        }
    }

    public static void onConnectionDestroyed(Integer connectionId) {
        if (connectionId != null) {
            CONNECTION_AGGREGATOR.getValue(getConnectionTarget(connectionId)).onDestroyed();
        }
    }

    /**
     * Starts a statement on the connection target with this id; returns its stats.
     */
    public static ConnectionStats onConnectionStart(Integer connectionId) {
        if (connectionId == null) {
            return null;
        }
        ConnectionTargetStats stats = CONNECTION_AGGREGATOR.getValue(getConnectionTarget(connectionId));
        // With no stats, no new Context is set, so the later hooks have nothing of this statement
        // to record.
        if (stats == null) {
            return null;
        }
        Context context = new Context();
        context.connection = stats;
        context.connectionStart = stats.onStart();
        // Replaces any Context left on this thread, so each statement starts from its own state.
        CONTEXT.set(context);
        return stats;
    }

    /**
     * Starts the SQL's own stats for the statement onConnectionStart began.
     */
    public static void onStart(String sql, Integer connectionId) {
        Context context = CONTEXT.get();
        // Without a Context from onConnectionStart on this thread, or without SQL text, the SQL is
        // not timed.
        if (context == null || sql == null) {
            return;
        }
        context.sql = SQL_AGGREGATOR.getValue(sql);
        if (context.sql != null) {
            context.sqlStart = context.sql.onStart();
        }
    }

    public static void onConnectionException(Throwable throwable, String sql) {
        Context context = CONTEXT.get();
        // The error goes to the target only while its part of the statement is still open.
        if (context != null && context.connection != null) {
            context.connection.onThrowable(throwable);
        }
    }

    public static void onThrowable(Throwable throwable) {
        // Counted in the exception model even with no running statement. The SQL stats get it only
        // after onStart set them.
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
        Context context = CONTEXT.get();
        if (context != null && context.sql != null) {
            context.sql.onThrowable(throwable);
        }
    }

    public static void onConnectionEnd(String sql, int rowWriteCount, int rowReadCount) {
        Context context = CONTEXT.get();
        if (context != null && context.connection != null) {
            context.connection.onEnd(System.nanoTime() - context.connectionStart, rowWriteCount, rowReadCount);
            // Clearing the target makes a repeated onConnectionEnd, or a later
            // onConnectionException, do nothing for this statement.
            context.connection = null;
        }
    }

    /**
     * Ends the statement on this thread.
     */
    public static void onFinally(int rowWriteCount, int rowReadCount) {
        Context context = CONTEXT.get();
        if (context == null) {
            return;
        }
        // Removed first, so the thread carries no Context into its next statement even when no SQL
        // was timed.
        CONTEXT.remove();
        if (context.sql != null) {
            context.sql.onEnd(System.nanoTime() - context.sqlStart, rowWriteCount, rowReadCount);
        }
    }

    /**
     * The connection target (URL) registered under this id, or the id as text when unknown.
     */
    public static String getConnectionTarget(Integer connectionId) {
        String target = TARGETS.get(connectionId);
        if (target == null) {
            // On a cache miss, scans the registered resources and keeps the first whose id from
            // registerResource equals this one, caching it.
            for (String resource : Helper.CONNECTION_TARGET_MAP.getResources()) {
                if (connectionId.equals(Helper.CONNECTION_TARGET_MAP.registerResource(resource))) {
                    target = resource;
                    TARGETS.put(connectionId, target);
                    break;
                }
            }
        }
        // Example: id 7 with no matching resource is reported as "7".
        return target != null ? target : String.valueOf(connectionId);
    }

    @Override
    public String getCollectorName() {
        return COLLECTOR_NAME;
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // Whatever getBoolean returns, null included, goes to the config, which turns null into
        // false.
        CONFIG.setParseOriginSql(ParameterParseUtil.getBoolean(parameters, "parseOriginSql"));
    }
}
