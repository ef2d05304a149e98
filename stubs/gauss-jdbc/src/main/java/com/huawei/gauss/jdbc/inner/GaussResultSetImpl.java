// Stand-in for the result set class of the JDBC driver in package com.huawei.gauss (not to be had); GaussUtils uses it
// as a parameter type only.
package com.huawei.gauss.jdbc.inner;

import java.sql.ResultSet;

/**
 * A result set of that driver.
 */
public abstract class GaussResultSetImpl implements ResultSet {
}
