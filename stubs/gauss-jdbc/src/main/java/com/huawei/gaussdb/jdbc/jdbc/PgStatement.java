// Stand-in for the statement class of the JDBC driver in package com.huawei.gaussdb (not to be had); GaussUtils calls
// only getConnection(), which java.sql.Statement declares.
package com.huawei.gaussdb.jdbc.jdbc;

import java.sql.Statement;

/**
 * A statement of that driver.
 */
public interface PgStatement extends Statement {
}
