package com.rendarel.apm.bootstrap;

/**
 * Added to classes whose listener has an attribute: one slot the agent may use per instance.
 */
public interface TransformAccess {

    Object getLopsAttribute();

    void setLopsAttribute(Object value);
}
