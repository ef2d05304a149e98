// Stand-in for the rows holder of the JDBC driver in package com.huawei.gauss (not to be had); only the member
// 014_zenith's GaussUtils.getReadRows calls.
package com.huawei.gauss.channel.context.statement;

/**
 * The rows a result set has fetched.
 */
public interface RowsData {

    int getRowCount();
}
