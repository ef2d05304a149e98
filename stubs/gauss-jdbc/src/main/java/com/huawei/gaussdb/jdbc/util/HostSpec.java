// Stand-in for the host and port pair of the JDBC driver in package com.huawei.gaussdb (not to be had); only the members
// GaussUtils.getHostPostPair calls, and a constructor.
package com.huawei.gaussdb.jdbc.util;

/**
 * One database host and port of a connection URL.
 */
public class HostSpec {

    private final String host;

    private final int port;

    public HostSpec(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
