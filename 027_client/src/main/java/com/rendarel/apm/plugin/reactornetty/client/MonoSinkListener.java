package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.HashSet;
import java.util.Set;

/**
 * The sink of a request's connection carries the request's map, for the error path.
 */
public class MonoSinkListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("reactor/core/publisher/MonoCreate$DefaultMonoSink");
        return set;
    }

    public boolean hasAttribute() {
        return true;
    }
}
