package com.rendarel.apm.bootstrap.trace;

/**
 * Reasons recorded on a span with SpanEvent.setErrorReasons(name()).
 */
public enum ErrorType {
    LOG_ERR
}
