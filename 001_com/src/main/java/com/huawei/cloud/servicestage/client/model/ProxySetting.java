/*
 * Holds one proxy entry. Scheme, host and port are fixed at construction, while the user name and
 * password can be replaced later through their setters.
 */
package com.huawei.cloud.servicestage.client.model;

/**
 * One proxy entry of a ProxyGroup. The scheme is kept exactly as given.
 */
public class ProxySetting {
    private String scheme;
    private String host;
    private String port;
    private String userName;
    private String password;

    /**
     * Each value is stored as passed, nulls included; the tests build a proxy without credentials
     * by passing null for both user name and password.
     */
    public ProxySetting(String scheme, String host, String port, String userName, String password) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
