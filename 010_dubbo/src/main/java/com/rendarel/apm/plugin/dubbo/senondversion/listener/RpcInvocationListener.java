package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Gives every Dubbo invocation an attribute: the monitor filter interceptor keeps the call's
 * stats accessor on it between onStart and onFinally.
 */
public class RpcInvocationListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Arrays.asList("com/alibaba/dubbo/rpc/RpcInvocation"));
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }
}
