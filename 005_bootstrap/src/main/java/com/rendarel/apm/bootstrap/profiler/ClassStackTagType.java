package com.rendarel.apm.bootstrap.profiler;

/**
 * Kinds of call-stack tags the profiler keeps per thread.
 */
public enum ClassStackTagType {
    API
}
