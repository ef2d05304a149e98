/*
 * Wraps AbstractJdbc2Statement.execute(Query, ParameterList, int). onStart resolves the connection
 * id and reports the start to GaussDbCollector and GaussTrace, onError reports the throwable, and
 * onFinally reports rows written and rows read. Each phase returns at once when the collector is
 * disabled. Each phase logs its own exceptions instead of rethrowing them, so the query itself is
 * unaffected.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussspc129;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussTrace;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussUtils;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.sql.ResultSet;
import java.util.List;

import org.postgresql.core.ParameterList;
import org.postgresql.core.Query;
import org.postgresql.jdbc2.AbstractJdbc2Statement;

public class GaussSPC129StatementExecuteInternalInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object statementObject, Object[] args, String className, String methodName) {
        if (!GaussDbCollector.INSTANCE.isEnable()) {
            return null;
        }

        try {
            // args[0] is the Query, and its toString gives the SQL text. Only when
            // parse-origin-sql is configured is the ParameterList in args[1] bound in to form
            // originSql; otherwise originSql stays null.
            Query query = (Query) args[0];
            String sql = query.toString();
            String originSql = null;
            if (GaussDbCollector.CONFIG.isParseOriginSql()) {
                ParameterList parameterList = (ParameterList) args[1];
                originSql = query.toString(parameterList);
            }
            AbstractJdbc2Statement statement = (AbstractJdbc2Statement) statementObject;
            // get connection id and record the statement start
            Integer id = GaussUtils.getConnectionId(statement);
            GaussUtils.onStatementStart(sql, id);
            // The trace receives the same id, which may be null for an uninstrumented connection.
            GaussTrace.onStart(className, methodName, sql, originSql, id);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.INFO, "StatementExecuteInterceptor onStart error", stmtExecuteException);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (!GaussDbCollector.INSTANCE.isEnable()) {
            return;
        }

        try {
            Query query = (Query) args[0];
            String sql = query.toString();

            // The failure goes to the collector first, then to the trace.
            GaussUtils.onStatementError(e, sql);
            GaussTrace.onError(e);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.INFO, "", stmtExecuteException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (!GaussDbCollector.INSTANCE.isEnable()) {
            return;
        }

        try {
            AbstractJdbc2Statement statement = (AbstractJdbc2Statement) object;
            Query query = (Query) args[0];
            String sql = query.toString();
            int rowReadCount = 0;

            // By JDBC convention getUpdateCount returns -1 when the result is a ResultSet. A
            // SELECT therefore reports -1 written, while an UPDATE of 2 rows reports 2 written and
            // 0 read.
            int rowWriteCount = statement.getUpdateCount();
            ResultSet resultSet = statement.getResultSet();
            if (resultSet instanceof AttributeAccess) {
                // Field 0 of an instrumented result set is cast to a List, and its size is the
                // rows read. For example, 3 rows give rowReadCount 3.
                rowReadCount = ((List<Object>) ((AttributeAccess) resultSet).getLopsFileds()[0]).size();
            }

            // Counts go to the connection-level end, then the collector, then the trace.
            // Exceptions are logged at SEVERE.
            GaussDbCollector.onConnectionEnd(sql, rowWriteCount, rowReadCount);

            GaussDbCollector.onFinally(rowWriteCount, rowReadCount);
            GaussTrace.onFinally(rowWriteCount, rowReadCount);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

}
