/*
 * Hooks loadConfiguration on CRestDirectRouterConfigImpl so that ConsoleInterceptor can register
 * each API path in the configuration it returns as a URL for statistics, and registers the
 * HttpClient collector tag. The pattern matches Console2Listener and differs only in target class,
 * method and interceptor.
 */
package com.rendarel.apm.plugin.console;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsoleListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("com/huawei/console/passthrough/rest/service/impl/CRestDirectRouterConfigImpl");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The empty list means loadConfiguration is matched with no parameter types given.
        List<String> params = new ArrayList<String>();
        TransformerMethod invoke = new TransformerMethod("loadConfiguration", params,
                "com.rendarel.apm.plugin.console.interceptor.ConsoleInterceptor");
        list.add(invoke);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }
}
