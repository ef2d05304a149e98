/*
 * Carries what an entry point knows into TraceCollector.onStart(StartTraceRequest). The five
 * constructor values are fixed; the rest are set afterwards and read when the span is built or
 * when a new trace is sampled.
 */
package com.rendarel.apm.bootstrap.trace;

/**
 * What an entry point (an incoming request, RPC call, message or job) knows when it asks
 * TraceCollector to start or continue a trace. traceId and spanId are the ones the caller sent;
 * both are blank for a request that starts a new trace.
 */
public class StartTraceRequest {

    private final String className;

    private final String methodName;

    private final String traceId;

    /**
     * When traceId is given but spanId is blank, TraceCollector uses "1" as the span id.
     */
    private final String spanId;

    /**
     * A blank gTraceId makes the span's global trace id its trace id. An untraced request instead
     * gets a fresh random id on the thread.
     */
    private final String gTraceId;

    private String kind;

    private String source;

    private String realSource;

    /**
     * Passed with source to the SampleFilter, and recorded as the span's operation.
     */
    private String httpMethod;

    /**
     * When this is blank and only a traceparent was sent, the traceparent's parent span id is used
     * instead.
     */
    private String sourceEventId;

    private String domainId;

    private String domainType;

    /**
     * A non-blank policy id makes a new trace sampled regardless of filter or rate, though still
     * under the per-second cap.
     */
    private String policyId;

    /**
     * Used only for new traces without a policy id; when null, the global sampling rate in percent
     * decides.
     */
    private SampleFilter sampleFilter;

    /**
     * A W3C traceparent value, ignored when invalid. Its trace id becomes the OpenTelemetry trace
     * id, and also the trace id when no traceId was sent.
     */
    private String otelTraceParent;

    public StartTraceRequest(String className, String methodName, String traceId, String spanId, String gTraceId) {
        this.className = className;
        this.methodName = methodName;
        this.traceId = traceId;
        this.spanId = spanId;
        this.gTraceId = gTraceId;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getGTraceId() {
        return gTraceId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRealSource() {
        return realSource;
    }

    public void setRealSource(String realSource) {
        this.realSource = realSource;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getSourceEventId() {
        return sourceEventId;
    }

    public void setSourceEventId(String sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public SampleFilter getSampleFilter() {
        return sampleFilter;
    }

    public void setSampleFilter(SampleFilter sampleFilter) {
        this.sampleFilter = sampleFilter;
    }

    public String getOtelTraceParent() {
        return otelTraceParent;
    }

    public void setOtelTraceParent(String otelTraceParent) {
        this.otelTraceParent = otelTraceParent;
    }
}
