package com.rendarel.apm.agent;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.core.Dispatcher;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One class loader per application class loader, over all plugin jars, whose parent is that
 * application loader (the system loader for classes of the boot loader): plugin code then sees the
 * application's classes and the boot classes. Interceptors are made here.
 */
final class PluginClassLoaders implements Dispatcher.Factory {

    static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        PluginClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }
    }

    private final URL[] pluginUrls;

    private final Map<ClassLoader, PluginClassLoader> loaders = new WeakHashMap<ClassLoader, PluginClassLoader>();

    private PluginClassLoader bootTargets;

    PluginClassLoaders(URL[] pluginUrls) {
        this.pluginUrls = pluginUrls;
    }

    synchronized ClassLoader loaderFor(ClassLoader target) {
        if (target == null) {
            if (bootTargets == null) {
                bootTargets = new PluginClassLoader(pluginUrls, ClassLoader.getSystemClassLoader());
            }
            return bootTargets;
        }
        if (target instanceof PluginClassLoader) {
            return target;
        }
        PluginClassLoader loader = loaders.get(target);
        if (loader == null) {
            loader = new PluginClassLoader(pluginUrls, target);
            loaders.put(target, loader);
        }
        return loader;
    }

    @Override
    public Interceptor create(ClassLoader targetLoader, String interceptorClass) throws Throwable {
        Class<?> type = Class.forName(interceptorClass, true, loaderFor(targetLoader));
        return (Interceptor) type.getDeclaredConstructor().newInstance();
    }
}
