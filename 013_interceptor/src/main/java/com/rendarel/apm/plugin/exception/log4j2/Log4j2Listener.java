package com.rendarel.apm.plugin.exception.log4j2;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks every logIfEnabled overload of log4j2's AbstractLogger, through which the level methods
 * (error, fatal, ...) log.
 */
public class Log4j2Listener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Collections.singletonList("org/apache/logging/log4j/spi/AbstractLogger"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        list.add(new TransformerMethod("logIfEnabled", null,
                "com.rendarel.apm.plugin.exception.log4j2.interceptor.Log4j2Interceptor"));
        return list;
    }

    /**
     * Log4j2Interceptor reads slot 0 as the logger name and slot 1 as its message factory.
     */
    @Override
    public List<String> getFields() {
        return Arrays.asList("name", "messageFactory");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Log4j2");
    }
}
