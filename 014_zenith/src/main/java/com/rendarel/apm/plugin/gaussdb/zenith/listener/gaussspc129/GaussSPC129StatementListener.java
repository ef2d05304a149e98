/*
 * Instruments AbstractJdbc2Statement so that its execute method taking Query, ParameterList and
 * int is routed to GaussSPC129StatementExecuteInternalInterceptor. Collection is tagged GaussDb.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.listener.gaussspc129;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 执行sql语句的加强器
 */
public class GaussSPC129StatementListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/postgresql/jdbc2/AbstractJdbc2Statement");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<>();

        // The parameter names must match the method declaration; int.class.getName() yields "int".
        // The interceptor reads args[0] as Query and args[1] as ParameterList, which matches this
        // order.
        TransformerMethod executeInternal =
                new TransformerMethod("execute", Arrays.asList("org.postgresql.core.Query",
                        "org.postgresql.core.ParameterList", int.class.getName()),
                        "com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussspc129.GaussSPC129StatementExecuteInternalInterceptor");
        list.add(executeInternal);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("GaussDb");
    }

}
