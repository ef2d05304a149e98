package com.rendarel.apm.bootstrap;

/**
 * Added to classes whose listener names fields: the current values of those fields, in the
 * listener's order (null for a field that is absent).
 */
public interface AttributeAccess {

    Object[] getLopsFileds();
}
