/*
 * Runs once at JVM start as the -javaagent entry point. It finds the agent jar's folder, loads the
 * settings and log level, and installs the Gson JSON API. It then gathers plugin jar URLs,
 * discovers listeners through ServiceLoader, sets the interceptor factory, registers the class
 * transformer and starts the collector harvest. The same URL list feeds both the discovery loader
 * and the per-target plugin loaders.
 */
package com.rendarel.apm.agent;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.config.AgentSettings;
import com.rendarel.apm.bootstrap.core.Dispatcher;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.LogPathUtils;
import com.rendarel.apm.bootstrap.utils.AgentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * The agent's start (-javaagent). Reads apm.properties beside the agent jar (or the file named by
 * -Dapm.config), finds the plugins' listeners (META-INF/services/com.rendarel.apm.bootstrap.NamedListener
 * in the jars of plugins/ beside the agent jar, or of -Dapm.plugins.dir, after the paths listed in
 * -Dapm.plugins), installs the transformer and starts the collector harvest.
 */
public class Premain {

    public static void premain(String args, Instrumentation inst) {
        try {
            // Any failure is logged and swallowed, so the application still starts when the agent
            // cannot.
            start(inst);
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "agent start failed", t);
        }
    }

    private static void start(Instrumentation inst) throws Exception {
        File agentDir = agentDir();
        if (agentDir != null) {
            LogPathUtils.setAgentPath(agentDir.getAbsolutePath());
        }
        AgentSettings.setProperties(loadProperties(agentDir));
        Level level = Level.parse(AgentSettings.get("apm.log.level"));
        if (level != null) {
            // When Level.parse yields null the logger keeps its current level.
            LogFactory.getLogger().setLevel(level);
        }
        AgentUtils.setInstrumentation(inst);
        JavassistApiImpl javassistApi = new JavassistApiImpl();
        APIService.setJsonApi(new GsonJsonApi());

        URL[] pluginUrls = pluginUrls(agentDir);
        List<NamedListener> listeners = listeners(pluginUrls);
        // The factory is set before the transformer is added, so it exists before any class can be
        // transformed.
        Dispatcher.setFactory(new PluginClassLoaders(pluginUrls));
        // Passing false registers the transformer without retransformation, so only classes loaded
        // from now on pass through it; warnLoadedTargets reports targets that were already loaded.
        inst.addTransformer(new ApmTransformer(listeners, javassistApi, inst), false);
        warnLoadedTargets(inst, listeners);
        CollectorManager.start();
        LogFactory.getLogger().log(Level.INFO, "agent started: " + listeners.size() + " listeners from "
                + Arrays.toString(pluginUrls));
    }

    /**
     * Targets already loaded cannot get fields or interfaces any more: they stay as they are.
     */
    private static void warnLoadedTargets(Instrumentation inst, List<NamedListener> listeners) {
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (NamedListener listener : listeners) {
            if (listener.getClasses() != null) {
                names.addAll(listener.getClasses());
            }
        }
        for (Class<?> type : inst.getAllLoadedClasses()) {
            // Listener class names use slashes, so the loaded class's dotted name is converted
            // before the lookup; a class is reported only when its own name is listed.
            if (names.contains(type.getName().replace('.', '/'))) {
                LogFactory.getLogger().log(Level.WARNING, "loaded before the agent started, not instrumented: "
                        + type.getName());
            }
        }
    }

    /**
     * The folder of the jar this class came from.
     */
    private static File agentDir() {
        URL url = Premain.class.getResource("/" + Premain.class.getName().replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        // From a jar the URL looks like
        // jar:file:/opt/apm/agent.jar!/com/rendarel/apm/agent/Premain.class, which yields
        // /opt/apm/agent.jar and then /opt/apm; a plain file: URL from a classes folder gives
        // null.
        String s = url.toString();
        if (!s.startsWith("jar:file:")) {
            return null;
        }
        String path = s.substring("jar:file:".length(), s.indexOf("!/"));
        File jar = new File(URLDecoder.decode(path, StandardCharsets.UTF_8));
        return jar.getParentFile();
    }

    private static Properties loadProperties(File agentDir) {
        Properties props = new Properties();
        String configured = System.getProperty("apm.config");
        // -Dapm.config wins even when its file is missing; a missing file or unknown agent folder
        // gives empty properties, and a read error is logged while keeping whatever was already
        // loaded.
        File file = configured != null ? new File(configured)
                : agentDir == null ? null : new File(agentDir, "apm.properties");
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LogFactory.getLogger().log(Level.SEVERE, "cannot read " + file, e);
            }
        }
        return props;
    }

    private static URL[] pluginUrls(File agentDir) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        String extra = System.getProperty("apm.plugins");
        if (extra != null) {
            // Entries are split on the platform path separator (colon on Unix, semicolon on
            // Windows), and blank ones are skipped.
            for (String path : extra.split(File.pathSeparator)) {
                if (!path.trim().isEmpty()) {
                    urls.add(new File(path.trim()).toURI().toURL());
                }
            }
        }
        String dirName = System.getProperty("apm.plugins.dir");
        File dir = dirName != null ? new File(dirName) : agentDir == null ? null : new File(agentDir, "plugins");
        // listFiles returns null for a missing folder, which adds no jars.
        File[] jars = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Sorting fixes the order, which matters because loaders search URLs in order and
            // discovery keeps the first listener of a class name.
            Arrays.sort(jars);
            for (File jar : jars) {
                urls.add(jar.toURI().toURL());
            }
        }
        return urls.toArray(new URL[0]);
    }

    /**
     * Every listener the plugins list, once per class name.
     */
    private static List<NamedListener> listeners(URL[] urls) {
        // The loader is used only to find listeners; its parent is the platform loader, so
        // application class path classes are not visible through it, and interceptors are later
        // loaded by the per-target loaders instead.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        Map<String, NamedListener> result = new LinkedHashMap<String, NamedListener>();
        Iterator<NamedListener> it = ServiceLoader.load(NamedListener.class, loader).iterator();
        // Both hasNext and next sit inside the try, so a provider that fails to load is logged and
        // the rest are still tried.
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                NamedListener listener = it.next();
                // When the same listener class is listed twice, for example in two jars, the first
                // instance is kept.
                result.putIfAbsent(listener.getClass().getName(), listener);
            } catch (Throwable t) {
                LogFactory.getLogger().log(Level.SEVERE, "cannot load a listener", t);
            }
        }
        return new ArrayList<NamedListener>(result.values());
    }
}
