package com.rendarel.apm.bootstrap.trace;

/**
 * Names of the headers (or RPC attachments) that carry identity and trace context between
 * services. getValue() is the name written on the wire.
 */
public enum Headers {
    CSE_CONTEXT("x-cse-context"),
    DOMAIN_ID("x-apm-domain-id"),
    DOMAIN_TYPE("x-apm-domain-type"),
    ENV_ID("x-apm-env-id"),
    GTRACE_ID("x-apm-gtrace-id"),
    OTEL_HEADER("traceparent"),
    POLICY_ID("x-apm-policy-id"),
    SOURCE_EVENT_ID("x-apm-source-event-id"),
    SPAN_ID("x-apm-span-id"),
    TRACE_ID("x-apm-trace-id"),
    TXNANE_ID("x-apm-tx-name"),
    USER_FLAG("x-apm-user-flag");

    private final String value;

    Headers(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
