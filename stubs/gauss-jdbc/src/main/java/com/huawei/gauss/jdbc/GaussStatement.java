// Stand-in for the statement type of the JDBC driver in package com.huawei.gauss (not to be had); GaussUtils calls
// only getConnection(), which java.sql.Statement declares.
package com.huawei.gauss.jdbc;

import java.sql.Statement;

/**
 * A statement of that driver.
 */
public interface GaussStatement extends Statement {
}
