/*
 * Test listener for the class apmtest/engine/Calc, written in slash form. It maps each hooked
 * method, picked by name and parameter types, to an interceptor class. It also names fields to
 * read, turns attributes on, and adds a tag when it applies.
 */
package com.rendarel.apm.plugin.enginetest;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CalcListener extends NamedListener {
    /**
     * Package prefix for the interceptor class names, which are given as strings and not as Class
     * objects.
     */
    private static final String P = "com.rendarel.apm.plugin.enginetest.";

    @Override
    public Set<String> getClasses() {
        return Collections.singleton("apmtest/engine/Calc");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // The two add overloads are told apart only by their type lists, and a nested parameter
        // type is written in binary form with '$'. Interceptors: greet uses Rewrite, boom uses
        // Thrower, and every other method uses Recorder.
        return Arrays.asList(
                new TransformerMethod("add", Arrays.asList("int", "int"), P + "Recorder"),
                new TransformerMethod("add", Arrays.asList("java.lang.String"), P + "Recorder"),
                new TransformerMethod("constructor", Arrays.asList("java.lang.String"), P + "Recorder", true),
                new TransformerMethod("greet", null, P + "Rewrite"),
                new TransformerMethod("fail", Collections.<String>emptyList(), P + "Recorder"),
                new TransformerMethod("boom", null, P + "Thrower"),
                new TransformerMethod("base", null, P + "Recorder"),
                new TransformerMethod("nested", Arrays.asList("apmtest.engine.Calc$Opt"), P + "Recorder"));
    }

    @Override
    public List<String> getFields() {
        // These names are matched against fields of the hooked class; "missing" is listed with the
        // others.
        return Arrays.asList("count", "name", "missing");
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("EngineTest");
    }
}
