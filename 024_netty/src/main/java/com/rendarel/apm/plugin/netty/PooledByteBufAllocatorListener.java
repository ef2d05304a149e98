/*
 * Registers Netty's PooledByteBufAllocator for instrumentation: getClasses names the class in
 * slash-separated JVM internal form, and getTransformerMethod pairs its newDirectBuffer(int, int)
 * method with the interceptor class, given by its dotted, fully qualified name.
 */
package com.rendarel.apm.plugin.netty;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PooledByteBufAllocatorListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/netty/buffer/PooledByteBufAllocator");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> param = new ArrayList<String>();
        // int.class.getName() yields "int", so this list ends up as ["int", "int"], the parameter
        // types of the targeted overload.
        param.add(int.class.getName());
        param.add(int.class.getName());
        TransformerMethod freeSmallPage = new TransformerMethod("newDirectBuffer", param, "com.rendarel.apm.plugin.netty.interceptor.PooledByteBufAllocatorInterceptor");
        list.add(freeSmallPage);
        return list;
    }
}
