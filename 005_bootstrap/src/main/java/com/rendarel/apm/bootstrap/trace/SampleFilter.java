package com.rendarel.apm.bootstrap.trace;

/**
 * Decides whether a request that starts a new trace is sampled.
 */
public interface SampleFilter {

    boolean sample(String source, String httpMethod);
}
