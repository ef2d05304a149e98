/*
 * Tells the agent which SLF4J logger classes to instrument and how. getClasses copies the keys of
 * the binding map, getTransformerMethod binds the method name error to Slf4jInterceptor, and
 * addTag adds the Slf4j tag to CollectorManager.
 */
package com.rendarel.apm.plugin.exception;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hooks every error(...) overload of the SLF4J bindings' logger classes.
 */
public class Slf4jListener extends NamedListener {

    /**
     * Logger class (internal name) of each binding, and the flag Slf4jInterceptor reports it under.
     */
    public static final Map<String, String> INTERCEPTOR_CLASSES_MAP;

    static {
        Map<String, String> map = new HashMap<String, String>();
        // Keys are slash-separated internal names, as getClasses returns them; values are short
        // flags, for example logback for the logback Logger.
        map.put("ch/qos/logback/classic/Logger", "logback");
        map.put("org/slf4j/impl/JCLLoggerAdapter", "jcl");
        map.put("org/slf4j/impl/SimpleLogger", "simple");
        map.put("org/slf4j/impl/JDK14LoggerAdapter", "jdk14");
        map.put("org/slf4j/impl/Log4jLoggerAdapter", "log4j");
        // Wrapped as unmodifiable because the map is public and static; getClasses hands out a
        // fresh HashSet copy of its keys instead.
        INTERCEPTOR_CLASSES_MAP = Collections.unmodifiableMap(map);
    }

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(INTERCEPTOR_CLASSES_MAP.keySet());
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Gives no parameter type list, unlike the Dubbo listeners, which pin one signature with
        // theirs.
        list.add(new TransformerMethod("error", null,
                "com.rendarel.apm.plugin.exception.interceptor.Slf4jInterceptor"));
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Slf4j");
    }
}
