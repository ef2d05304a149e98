/*
 * Binds getExecutor of the class registered under Dubbo's ThreadPool internal name to
 * ThreadPoolInterceptor. The class name uses slashes, and the parameter type uses dots.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dubbo's thread-pool extensions (each declares ThreadPool itself): the executor each
 * getExecutor(URL) makes is handed to the consumer collector.
 */
public class ThreadPoolListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return new HashSet<String>(Arrays.asList("com/alibaba/dubbo/common/threadpool/ThreadPool"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // A single-element parameter list, so only the getExecutor overload that takes exactly one
        // com.alibaba.dubbo.common.URL matches.
        list.add(new TransformerMethod("getExecutor", Arrays.asList("com.alibaba.dubbo.common.URL"),
                "com.rendarel.apm.plugin.dubbo.senondversion.interceptor.ThreadPoolInterceptor"));
        return list;
    }
}
