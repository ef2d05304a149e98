package com.rendarel.apm.bootstrap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A plugin's description of what to hook: the classes (JVM internal names, or interfaces they
 * declare), the methods with their interceptors, the fields to expose and whether the class gets an
 * attribute slot. Plugins list their listeners in
 * META-INF/services/com.rendarel.apm.bootstrap.NamedListener.
 */
public abstract class NamedListener {

    public abstract Set<String> getClasses();

    /**
     * An empty list is legal: the listener then only adds fields or the attribute.
     */
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.emptyList();
    }

    /**
     * Field names read by AttributeAccess.getLopsFileds(), in this order.
     */
    public List<String> getFields() {
        return null;
    }

    public boolean hasAttribute() {
        return false;
    }

    /**
     * Called once when the listener first transforms a class.
     */
    public void addTag() {
    }
}
