/*
 * Test listener that hooks method hello on the type apmtest/engine/Greeter with Recorder. It gives
 * a null parameter list, while CalcListener uses explicit lists for its overloads.
 */
package com.rendarel.apm.plugin.enginetest;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Names an interface: its implementations are hooked. */
public class GreeterListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        return Collections.singleton("apmtest/engine/Greeter");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.singletonList(
                new TransformerMethod("hello", null, "com.rendarel.apm.plugin.enginetest.Recorder"));
    }
}
