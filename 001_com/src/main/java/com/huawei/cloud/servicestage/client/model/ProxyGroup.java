/*
 * Keeps at most one proxy setting per scheme, keyed by the lowercased scheme so that adding and
 * looking up ignore case, plus an enable flag that this class never checks when returning proxies.
 */
package com.huawei.cloud.servicestage.client.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProxyGroup {
    private Map<String, ProxySetting> proxies = new HashMap<>();
    private boolean proxyEnabled = true;

    public void addProxy(String proxyScheme, String proxyHost, String proxyPort, String username, String password) {
        ProxySetting proxySetting = new ProxySetting(proxyScheme, proxyHost, proxyPort, username, password);
        // The setting keeps the scheme as passed and only the key is lowercased; a later add for a
        // key already present, e.g. "HTTP" after "http", is ignored.
        proxyScheme = proxyScheme.toLowerCase();
        if(!proxies.containsKey(proxyScheme)) {
            proxies.put(proxyScheme, proxySetting);
        }
    }

    public void enableProxy(boolean enable) {
        proxyEnabled = enable;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void removeAll() {
        proxies.clear();
    }

    public ProxySetting getProxy(String proxyScheme) {
        proxyScheme = proxyScheme.toLowerCase();
        return proxies.get(proxyScheme);
    }

    public Collection<ProxySetting> getProxies() {
        return proxies.values();
    }

}
