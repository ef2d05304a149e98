/*
 * Hooks queryBySilvan on the console's RouterCacheService so that Console2Interceptor can read the
 * routers it returns, and registers the HttpClient collector tag. getClasses names the target in
 * slash-separated internal form, and getTransformerMethod pairs the method name with the
 * interceptor's class name.
 */
package com.rendarel.apm.plugin.console;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Console2Listener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("com/huawei/console/service/context/cache/RouterCacheService");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The empty parameter-type list is passed with queryBySilvan.
        List<String> params = new ArrayList<String>();
        TransformerMethod invoke = new TransformerMethod("queryBySilvan", params,
                "com.rendarel.apm.plugin.console.interceptor.Console2Interceptor");
        list.add(invoke);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }

}
