/*
 * Lists the request classes of four servlet containers in slash-separated internal form and asks
 * for attribute access on them. hasAttribute returns true, and getFields names the two fields
 * asyncContext and _async; addTag registers the "Url" tag.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/catalina/connector/Request");
        classes.add("io/undertow/servlet/handlers/ServletRequestContext");
        classes.add("org/eclipse/jetty/server/Request");
        classes.add("com/bes/enterprise/webtier/connector/Request");
        return classes;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // Arrays.asList keeps this order, so asyncContext is the first entry and _async the
        // second.
        return Arrays.asList("asyncContext", "_async");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }

}
