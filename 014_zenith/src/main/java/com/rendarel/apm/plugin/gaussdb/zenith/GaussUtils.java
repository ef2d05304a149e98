/*
 * Static helpers shared by the Gauss driver interceptors. They read row counts from instrumented
 * result sets, format host:port strings from several driver address types, and fetch the integer
 * connection id that the connection interceptor stores on instrumented connections. Statement
 * interceptors call getConnectionId first and pass its result to onStatementStart, and call
 * onStatementError when execution throws; both report into GaussDbCollector. The reporting helpers
 * log their own failures instead of rethrowing them, so the application's SQL call is not
 * disturbed.
 */
package com.rendarel.apm.plugin.gaussdb.zenith;

import com.huawei.gauss.channel.context.statement.RowsData;
import com.huawei.gauss.jdbc.GaussStatement;
import com.huawei.gauss.jdbc.inner.GaussResultSetImpl;
import com.huawei.gauss200.jdbc.jdbc.PgStatement;
import com.huawei.gauss200.jdbc.util.HostSpec;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.jdbc2.AbstractJdbc2Statement;

public class GaussUtils {

    /**
     * Returns 0 unless the result set is instrumented. Otherwise slot 0 of getLopsFileds is cast
     * to RowsData and its row count is returned. Any other type in that slot throws
     * ClassCastException to the caller.
     */
    public static int getReadRows(GaussResultSetImpl resultSet) {
        int res = 0;
        if (resultSet instanceof AttributeAccess) {
            AttributeAccess attributeAccess = (AttributeAccess) resultSet;
            Object[] lopsFiledArray = attributeAccess.getLopsFileds();
            RowsData rowsData = (RowsData) lopsFiledArray[0];
            res = rowsData.getRowCount();
        }
        return res;
    }

    /**
     * Other SocketAddress types fall back to toString. For an InetSocketAddress, getHostName may
     * do a reverse lookup when the address was built from an IP.
     */
    public static String getHostPostPair(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress socketAddress = (InetSocketAddress) address;
            return socketAddress.getHostName() + ":" + socketAddress.getPort();
        } else {
            return address.toString();
        }
    }

    /**
     * For example, host db1 and port 8000 give "db1:8000"; the next overload does the same for the
     * other driver package's HostSpec.
     */
    public static String getHostPostPair(HostSpec hostSpec) {
        return hostSpec.getHost() + ":" + hostSpec.getPort();
    }

    public static String getHostPostPair(com.huawei.gaussdb.jdbc.util.HostSpec hostSpec) {
        return hostSpec.getHost() + ":" + hostSpec.getPort();
    }

    /**
     * Returns the lops attribute that the connection interceptor set, or null when the connection
     * is not instrumented. The cast assumes an Integer, and the three overloads below repeat this
     * for the other statement types.
     */
    public static Integer getConnectionId(GaussStatement statement) throws SQLException {
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer)((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }

    public static Integer getConnectionId(PgStatement statement) throws SQLException {
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer)((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }

    public static Integer getConnectionId(com.huawei.gaussdb.jdbc.jdbc.PgStatement statement) throws SQLException {
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer)((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }

    public static Integer getConnectionId(AbstractJdbc2Statement statement) throws SQLException {
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer)((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }

    /**
     * Collection happens only when an id exists and onConnectionStart returns stats for it, so a
     * null id skips both calls. Exceptions are logged at SEVERE and swallowed.
     */
    public static void onStatementStart(String sql, Integer connectionId) {
        try {
            if (connectionId != null) {
                ConnectionStats connectionStats = GaussDbCollector.onConnectionStart(connectionId);
                if (connectionStats != null) {
                    GaussDbCollector.onStart(sql, connectionId);
                }
            }
        } catch (Exception statementOnStartException) {
            LogFactory.getLogger().log(Level.SEVERE, "", statementOnStartException);
        }
    }

    /**
     * Reports to the connection-level collector and then the general one. If the first call
     * throws, the second is skipped and the exception is only logged.
     */
    public static void onStatementError(Throwable e, String sql) {
        try {
            GaussDbCollector.onConnectionException(e, sql);
            GaussDbCollector.onThrowable(e);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

}
