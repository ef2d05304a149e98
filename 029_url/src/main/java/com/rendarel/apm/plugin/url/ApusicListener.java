/*
 * Registers one instrumentation target with the agent. getClasses gives the Apusic WebContainer
 * class in slash-separated internal form, and getTransformerMethod pairs its doProcessRequest
 * method, which takes an HttpProtocol, with ApusicInterceptor, named by a string. addTag registers
 * the "Url" tag with CollectorManager.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApusicListener extends NamedListener {
    private static final Logger LOGGER = LogFactory.getLogger();

    public Set<String> getClasses() {
        LOGGER.info("apusic get class");
        Set<String> set = new HashSet<String>();
        // The class is written in JVM internal form with slashes, while the parameter type and
        // interceptor below use dotted names.
        set.add("com/apusic/web/container/WebContainer");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        LOGGER.info("apusic get getTransformerMethod");
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        params.add("com.apusic.web.http.HttpProtocol");
        // Name, parameter types and interceptor are all plain strings, so renaming any of these
        // classes means updating the literal here.
        TransformerMethod invoke = new TransformerMethod("doProcessRequest", params,
            "com.rendarel.apm.plugin.url.interceptor.ApusicInterceptor");
        list.add(invoke);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Url");
    }

}
