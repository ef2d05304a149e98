package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hooks the writer Tomcat gives servlets (CoyoteWriter.write of a String or char[] range), so
 * ResponseWriteInterceptor sees the text of the response. The other write methods end in these two.
 */
public class ResponseWriteListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/catalina/connector/CoyoteWriter");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // ResponseWriteInterceptor reads args as data, offset, length.
        list.add(new TransformerMethod("write", Arrays.asList("char[]", "int", "int"),
                "com.rendarel.apm.plugin.url.interceptor.ResponseWriteInterceptor"));
        list.add(new TransformerMethod("write", Arrays.asList("java.lang.String", "int", "int"),
                "com.rendarel.apm.plugin.url.interceptor.ResponseWriteInterceptor"));
        return list;
    }
}
