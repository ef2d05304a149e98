/*
 * Keeps one shared ProxyGroup in step with the platform proxy settings. startProxyTracker gets
 * IProxyService through an OSGi tracker, builds the group, and registers a listener that rebuilds
 * it on each proxy change. stopProxyTracker undoes both steps. The group is emptied and refilled
 * in place, so anyone holding the instance from getProxyGroup sees later changes. Manual settings
 * are copied from the service; system settings come from native proxy data, with empty credentials
 * filled from secure storage.
 */
package com.huawei.cloud.servicestage.eclipse.common;

import com.huawei.cloud.servicestage.client.model.ProxyGroup;
import com.huawei.cloud.servicestage.client.model.ProxySetting;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class ProxyUtil {
    private static ServiceTracker<IProxyService, IProxyService> proxyTracker;

    /**
     * Default secure preferences store. It is read only to fill credentials for system proxies.
     */
    private static ISecurePreferences storage = SecurePreferencesFactory.getDefault();
    private static IProxyService proxyService;
    private static ProxyGroup proxyGroup;
    private static IProxyChangeListener proxyChangeListener;

    private static final String PROXY_NODE = "org.eclipse.oomph/hosts";
    private static final String PROXY_USER = "user";
    private static final String PROXY_PASSWORD = "password";

    /**
     * Must run before getProxyGroup returns anything. The service is read once, right after the
     * tracker opens, and after that the listener keeps the group current.
     */
    public static void startProxyTracker(BundleContext context) {
        proxyTracker = new ServiceTracker<IProxyService, IProxyService>(context, IProxyService.class.getName(), null);
        proxyTracker.open();
        proxyService = proxyTracker.getService();
        setupProxyGroup();
        proxyChangeListener = new IProxyChangeListener() {
            @Override
            public void proxyInfoChanged(IProxyChangeEvent event) {
                setupProxyGroup();
            }
        };
        proxyService.addProxyChangeListener(proxyChangeListener);
    }

    /**
     * Removes the listener before closing the tracker. The listener is set to null so that a
     * second call skips the removal.
     */
    public static void stopProxyTracker() {
        if (proxyService != null && proxyChangeListener != null) {
            proxyService.removeProxyChangeListener(proxyChangeListener);
            proxyChangeListener = null;
        }
        if (proxyTracker != null) {
            proxyTracker.close();
        }
    }

    /**
     * With proxies disabled, the group is emptied, and stays null if it was never built.
     */
    private static void setupProxyGroup() {
        if (!proxyService.isProxiesEnabled()) {
            if (proxyGroup != null) {
                proxyGroup.removeAll();
            }
            return;
        }
        if (proxyGroup == null) {
            proxyGroup = new ProxyGroup();
        }
        // Cleared on every rebuild, so repeated change events do not pile up duplicate entries.
        proxyGroup.removeAll();
        
        // Manual mode copies each configured entry and turns the port into text; for example, 8080
        // becomes "8080".
        if (!proxyService.isSystemProxiesEnabled()) {
            IProxyData[] proxyData = proxyService.getProxyData();
            for (IProxyData data : proxyData) {
                proxyGroup.addProxy(data.getType(), data.getHost(), String.valueOf(data.getPort()), data.getUserId(),
                        data.getPassword());
            }
            return;
        }
        // System mode reads native proxy data through the platform's ProxyManager, which the cast
        // requires the tracked service to be.
        ProxyManager proxyManager = (ProxyManager) proxyService;
        setSystemProxy(proxyManager);
    }

    private static void setSystemProxy(ProxyManager proxyManager) {
        IProxyData[] nativeProxyData = proxyManager.getNativeProxyData();
        for (IProxyData data : nativeProxyData) {
            proxyGroup.addProxy(data.getType(), data.getHost(), String.valueOf(data.getPort()), data.getUserId(),
                    data.getPassword());
        }
        // Credentials are looked up only when the secure node exists. Otherwise the native data is
        // used as it is.
        if (storage.nodeExists(PROXY_NODE)) {
            ISecurePreferences proxyNode = storage.node(PROXY_NODE);
            for (ProxySetting proxy : proxyGroup.getProxies()) {
                setSystemProxyCredential(proxy, proxyNode);
            }
            return;
        }
    }

    /**
     * Looks for a child node named after the proxy's host. User name and password are filled only
     * when the native data left them empty, so non-empty values are kept. A StorageException
     * leaves that field unchanged.
     */
    private static void setSystemProxyCredential(ProxySetting proxy, ISecurePreferences proxyNode) {
        if (!proxyNode.nodeExists(proxy.getHost())) {
            return;
        }
        ISecurePreferences proxyElement = proxyNode.node(proxy.getHost());
        if (Util.isEmpty(proxy.getUserName())) {
            try {
                proxy.setUserName(proxyElement.get(PROXY_USER, null));
            } catch (StorageException e) {
                // do nothing
            }
        }
        if (Util.isEmpty(proxy.getPassword())) {
            try {
                proxy.setPassword(proxyElement.get(PROXY_PASSWORD, null));
            } catch (StorageException e) {
                // do nothing
            }
        }
    }

    /**
     * Returns the shared live instance that setupProxyGroup mutates.
     */
    public static ProxyGroup getProxyGroup() {
        return proxyGroup;
    }
}
