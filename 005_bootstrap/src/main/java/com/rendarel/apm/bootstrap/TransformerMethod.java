package com.rendarel.apm.bootstrap;

import java.util.List;

/**
 * One hook: a method name (a label for constructors), its parameter types as Java names (null =
 * every overload, empty = the no-arg one) and the interceptor's class name.
 */
public class TransformerMethod {

    private final String methodName;

    private final List<String> paramTypes;

    private final String interceptorClass;

    private final boolean constructor;

    public TransformerMethod(String methodName, List<String> paramTypes, String interceptorClass) {
        this(methodName, paramTypes, interceptorClass, false);
    }

    public TransformerMethod(String methodName, List<String> paramTypes, String interceptorClass,
                             boolean constructor) {
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        this.interceptorClass = interceptorClass;
        this.constructor = constructor;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<String> getParamTypes() {
        return paramTypes;
    }

    public String getInterceptorClass() {
        return interceptorClass;
    }

    public boolean isConstructor() {
        return constructor;
    }
}
