/*
 * Routes RemotingHelper.exceptionSimpleDesc to ExceptionSimpleDescInterceptor, the only method
 * this listener instruments.
 */
package com.rendarel.apm.plugin.ons.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 逻辑：拦截RemotingHelper.exceptionSimpleDesc，处理异常描述
 *
 */
public class RemotingHelperListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/aliyun/openservices/shade/com/alibaba/rocketmq/remoting/common/RemotingHelper");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();

        List<String> params = new ArrayList<String>();
        // The sole parameter is matched as java.lang.Throwable, the name Throwable.class.getName()
        // returns, so an overload taking a different type is not matched.
        params.add(Throwable.class.getName());

        // The interceptor lives in the shared rocketmq package rather than under ons, so this ons
        // client reuses it.
        TransformerMethod exceptionSimpleDesc = new TransformerMethod("exceptionSimpleDesc", params, "com.rendarel.apm.plugin.rocketmq.common.interceptor.ExceptionSimpleDescInterceptor");
        methods.add(exceptionSimpleDesc);

        return methods;
    }
}
