/*
 * Declares which class and method receive the URL interceptor. The class set holds
 * DefaultHostValve in slash-separated internal form. The transformer list binds its invoke method
 * to BesInterceptor, identifying the method by name plus two dotted parameter types. addTag
 * registers the "Url" tag with CollectorManager.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BesListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/bes/enterprise/webtier/core/DefaultHostValve");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Parameter types are dotted, fully qualified names listed in declaration order (Request,
        // then Response), unlike the slash-separated class names in getClasses.
        List<String> parameterTypes = new ArrayList<String>();
        parameterTypes.add("com.bes.enterprise.webtier.connector.Request");
        parameterTypes.add("com.bes.enterprise.webtier.connector.Response");
        TransformerMethod tm = new TransformerMethod("invoke", parameterTypes,
                "com.rendarel.apm.plugin.url.interceptor.BesInterceptor");
        list.add(tm);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }

}
