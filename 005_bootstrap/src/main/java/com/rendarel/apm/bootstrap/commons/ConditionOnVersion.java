package com.rendarel.apm.bootstrap.commons;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies a listener only when the version of the jar holding the target class matches one
 * pattern: "3.x.x" (same major) or ">=5.x.x" (major at least 5). An unknown version matches.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConditionOnVersion {

    String[] versions();
}
