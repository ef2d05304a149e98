/*
 * Binds Log4jLogEvent's constructors, given by the name "constructor" with no parameter list, to
 * Log4jLogEventInterceptor, and adds the Log4j2 tag to CollectorManager.
 */
package com.rendarel.apm.plugin.exception.log4j2;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks the constructors of log4j2's Log4jLogEvent, so each event carries the trace ids.
 */
public class Log4jLogEventListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // Log4j2PluginTest checks that even an event built by hand through Log4jLogEvent's builder
        // carries the apm-traceid context value.
        return new HashSet<String>(Collections.singletonList("org/apache/logging/log4j/core/impl/Log4jLogEvent"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        list.add(new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.exception.log4j2.interceptor.Log4jLogEventInterceptor", true));
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Log4j2");
    }
}
