package com.rendarel.apm.bootstrap.trace;

/**
 * Span tag names shared by several plugins; name() is the tag key.
 */
public enum Tags {
    asyncTimeUsed
}
