// Stand-in for the statement class of the JDBC driver in package com.huawei.gauss200 (not to be had); GaussUtils calls
// only getConnection(), which java.sql.Statement declares.
package com.huawei.gauss200.jdbc.jdbc;

import java.sql.Statement;

/**
 * A statement of that driver.
 */
public interface PgStatement extends Statement {
}
