package com.rendarel.apm.bootstrap.otel;

/**
 * Span kinds as OpenTelemetry names them; plugins pass name() to TraceCollector.onStart.
 */
public enum OtelSpanKind {
    SERVER, CLIENT
}
