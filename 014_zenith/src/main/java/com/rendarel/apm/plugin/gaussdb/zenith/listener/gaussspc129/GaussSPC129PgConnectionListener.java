/*
 * Tells the agent to instrument org/postgresql/jdbc4/Jdbc4Connection. Its constructor is routed to
 * GaussSPC129ConnectionInterceptor, which stores the connection id, and close is routed to
 * GaussSPC129ConnectionCloseInterceptor, which reports the connection destroyed. Collection is
 * tagged GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussspc129;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jdbc4Connection 的连接监听器
 */
public class GaussSPC129PgConnectionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/postgresql/jdbc4/Jdbc4Connection");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // The constructor entry is the only one built with the extra true argument. Its
        // interceptor assigns the id that the close and statement interceptors later read.
        TransformerMethod constructor = new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussspc129.GaussSPC129ConnectionInterceptor",
                true);
        // add to the list
        list.add(constructor);

        TransformerMethod close = new TransformerMethod("close", null,
                "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussspc129.GaussSPC129ConnectionCloseInterceptor");
        list.add(close);

        return list;
    }

    @Override
    public boolean hasAttribute() {
        // The connection interceptors write and read the id through TransformAccess on these
        // connections.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }

}
