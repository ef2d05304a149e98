/*
 * Registers Netty's UnpooledByteBufAllocator for instrumentation: the class is given in
 * slash-separated internal form, and its newDirectBuffer(int, int) method is paired with
 * UnpooledByteBufAllocatorInterceptor by fully qualified name.
 */
package com.rendarel.apm.plugin.netty;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnpooledByteBufAllocatorListener  extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/netty/buffer/UnpooledByteBufAllocator");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> param = new ArrayList<String>();
        // Primitive class names come out as "int", so the signature matched is two int parameters.
        param.add(int.class.getName());
        param.add(int.class.getName());
        TransformerMethod freeSmallPage = new TransformerMethod("newDirectBuffer", param, "com.rendarel.apm.plugin.netty.interceptor.UnpooledByteBufAllocatorInterceptor");
        list.add(freeSmallPage);
        return list;
    }
}
