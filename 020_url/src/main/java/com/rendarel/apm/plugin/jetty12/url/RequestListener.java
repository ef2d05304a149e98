/*
 * Flags Jetty's ee10 ServletContextRequest as carrying an attribute and registers the Url tag;
 * unlike its sibling listeners it declares no transformer methods and no fields.
 */
package com.rendarel.apm.plugin.jetty12.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.HashSet;
import java.util.Set;

public class RequestListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<>();
        classes.add("org/eclipse/jetty/ee10/servlet/ServletContextRequest");
        return classes;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }
}
