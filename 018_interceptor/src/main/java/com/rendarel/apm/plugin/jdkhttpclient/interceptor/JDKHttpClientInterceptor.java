/*
 * Traces HttpURLConnection requests across connect, getInputStream and getErrorStream. On a first
 * connect, onStart starts a span event and an async client record, writes identity, trace and
 * OpenTelemetry headers into the connection's two header lists, and attaches the resulting map to
 * the connection. onError reports a failed connect or a failed stream getter. When a stream getter
 * succeeds, onFinally copies the map, now holding the connection, onto the returned stream so
 * InputStreamInterceptor or DisconnectInterceptor can report the response later. Two thread-locals
 * carry per-call state from onStart and onError into onFinally for the same connect on the same
 * thread.
 */
package com.rendarel.apm.plugin.jdkhttpclient.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.AgentUtils;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.net.www.MessageHeader;

/**
 * JDK HttpClient client拦截器
 */
public class JDKHttpClientInterceptor implements Interceptor {

    /**
     * Set by onError for a failed connect and read by onFinally to choose between closing the
     * trace with onFinally() and with onFinally(false); onFinally resets it to null.
     */
    private ThreadLocal<Boolean> hasErrorThreadLocal = new ThreadLocal<>();
    /**
     * Set by onStart when connect is called on an already connected connection, so onError and
     * onFinally skip that call; onFinally sets it back to false.
     */
    private ThreadLocal<Boolean> isConnected = new ThreadLocal<>();

    static {
        try{
            // Loading with a null loader and no initialization only tests that java.lang.Module
            // exists; on a ClassNotFoundException the block ends without changing any module.
            Class.forName("java.lang.Module", false, null);
            Instrumentation instrumentation = AgentUtils.getInstrumentation();
            Module targetModule = JDKHttpClientInterceptor.class.getModule();
            LogFactory.getLogger().log(Level.SEVERE, targetModule.toString());
            Module srcModule = Object.class.getModule();
            LogFactory.getLogger().log(Level.SEVERE, "srcModule: " + srcModule.getName() + srcModule.getPackages() + " targetModule: " + targetModule.getName() + targetModule.getPackages());
            // Opens the sun.net.www package of java.base, the module of Object, to this class's
            // module so MessageHeader can be used here; the reads, exports, uses and provides sets
            // are empty, so nothing else changes.
            Map<String, Set<Module>> extraOpens = Map.of("sun.net.www", Set.of(targetModule));
            Set<Module> extraReads = Set.of();
            Map<String, Set<Module>> extraExports = Map.of();
            Set<Class<?>> extraUses = Set.of();
            Map<Class<?>, List<Class<?>>> extraProvides = Map.of();
            instrumentation.redefineModule(
                    srcModule,
                    extraReads,
                    extraExports,
                    extraOpens,
                    extraUses,
                    extraProvides
            );
        }catch (ClassNotFoundException e){
            //do nothing
        }

    }

    @Override
    public Object[] onStart(Object object, Object[] params, String className, String methodName) {
        if (HttpClientCollector.INSTANCE.isEnable()) {
            try {
                // Cast before the method check, so a non-HttpURLConnection target throws and is
                // logged by the catch below.
                HttpURLConnection httpURLConnection = (HttpURLConnection) object;
                if ("connect".equals(methodName)) {
                    if (object instanceof AttributeAccess) {
                        // Read by position: slot 0 is the connected flag, slot 1 the user header
                        // list, slot 2 the request header list.
                        Object[] fields = ((AttributeAccess) object).getLopsFileds();
                        Boolean connected = (Boolean) fields[0];
                        MessageHeader userHeaders = (MessageHeader) fields[1];
                        MessageHeader requests = (MessageHeader) fields[2];
                        // A repeat connect starts no new span; the flag tells onError and
                        // onFinally of this same call to ignore it.
                        if (connected != null && connected) {
                            isConnected.set(true);
                            return new Object[0];
                        }

                        URL url = httpURLConnection.getURL();
                        String hostUri = getHostUri(url);
                        String requestUri = url.toString();
                        String httpMethod = httpURLConnection.getRequestMethod();
                        // May return null; setAllHeaders and the OpenTelemetry block below skip
                        // their span work in that case.
                        SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                            HttpClientType.Jdkhttpclient.name(), httpMethod, OtelSpanKind.CLIENT.name());
                        Map<String, Object> map = HttpClientCollector.onStartAsync(hostUri, requestUri, httpMethod,
                            HttpClientType.Jdkhttpclient.name());
                        // An empty map means the request is not recorded, so no header is added
                        // and no map is attached.
                        if (map.isEmpty()) {
                            return new Object[0];
                        }
                        // Every header goes into both lists through addHeader.
                        setAllHeaders(userHeaders, requests, spanEvent, requestUri, httpMethod, map);

                        // The virtual trace id, user flag and transaction names are each sent only
                        // when present; transaction names go through StringUtils.joinTxList with
                        // "," as separator.
                        String gTraceId = TraceCollector.getVirtualTraceId();
                        if (!StringUtils.isBlank(gTraceId)) {
                            addHeader(userHeaders, requests, Headers.GTRACE_ID.getValue(), gTraceId);
                        }
                        String userFlag = TraceCollector.getUserFlag();
                        if (!StringUtils.isBlank(userFlag)) {
                            addHeader(userHeaders, requests, Headers.USER_FLAG.getValue(), userFlag);
                        }
                        List<String> txName = TransactionCollector.getTxName();
                        if (txName != null && txName.size() > 0) {
                            addHeader(userHeaders, requests, Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
                        }

                        if (map.size() > 0) {
                            // Attaching the map is what lets the stream getters,
                            // InputStreamInterceptor and DisconnectInterceptor find this request
                            // later; a target that is not TransformAccess gets no later reporting.
                            if ((object instanceof TransformAccess)) {
                                ((TransformAccess) object).setLopsAttribute(map);
                            }
                        }

                        if (spanEvent != null) {
                            Span otelSpan = spanEvent.getOtelSpan();
                            TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
                            TraceCollector.addOtelAttribute(otelSpan, "http.url", requestUri);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure is logged and onStart still returns an empty array.
                LogFactory.log(e);
            }
        }
        return new Object[0];
    }

    private String getHostUri(URL url) {
        StringBuilder hostUri = new StringBuilder();
        try {
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), null, null, null);
            hostUri.append(uri.toString());
        } catch (URISyntaxException e) {
            hostUri.append(url.getProtocol()).append("://");
            if (url.getUserInfo() != null) {
                hostUri.append(url.getUserInfo()).append("@");
            }
            hostUri.append(url.getHost());
            if (url.getPort() != -1) {
                hostUri.append(":").append(url.getPort());
            }
        }
        return hostUri.toString();
    }

    /**
     * Identity headers are always added; trace headers, span tags and the "spanevent" map entry
     * that the other interceptors read need a non-null span event.
     */
    private void setAllHeaders(MessageHeader userHeaders, MessageHeader requests, SpanEvent spanEvent, String requestUri, String httpMethod, Map<String, Object> map) {
        addHeader(userHeaders, requests, Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
        addHeader(userHeaders, requests, Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
        addHeader(userHeaders, requests, Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
        if (spanEvent != null) {
            spanEvent.addTag("url", requestUri);
            spanEvent.addTag("httpMethod", httpMethod);
            // The downstream side receives the next span id as SPAN_ID, with this event's own id
            // as SOURCE_EVENT_ID.
            String nextSpanId = spanEvent.generateNextSpanId();
            String traceId = spanEvent.getTraceId();
            addHeader(userHeaders, requests, Headers.TRACE_ID.getValue(), traceId);
            addHeader(userHeaders, requests, Headers.SPAN_ID.getValue(), nextSpanId);
            addHeader(userHeaders, requests, Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
            map.put("spanevent", spanEvent);
            if (spanEvent.hasSamplingPolicy()) {
                addHeader(userHeaders, requests, Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
            }
            // OpenTelemetry propagation headers are injected into a temporary map first, then
            // copied into both header lists.
            Map<String, String> headers = new HashMap<>();
            TraceCollector.injectHeader(headers, spanEvent.getOtelSpan());
            if (!headers.isEmpty()) {
                headers.forEach((k, v) -> addHeader(userHeaders, requests, k, v));
            }
        }
    }

    private void addHeader(MessageHeader userHeaders, MessageHeader requests, String key, String value) {
        userHeaders.add(key, value);
        requests.add(key, value);
    }

    @Override
    public void onError(Object object, Object[] params, Throwable throwable, String className, String methodName) {
        try {
            if (HttpClientCollector.INSTANCE.isEnable()) {
                if ("connect".equals(methodName)) {
                    // A call that is not collected ends the hook without reporting.
                    if (!HttpClientCollector.checkUrlCollectStats()) {
                        return;
                    }
                    // A repeat connect was never traced, so its failure is not reported.
                    Boolean connected = isConnected.get();
                    if (connected != null && connected) {
                        return;
                    }
                    // Tells onFinally that this connect failed, so it detaches the map instead of
                    // leaving it for later reporting.
                    hasErrorThreadLocal.set(Boolean.TRUE);
                    TraceCollector.onError(throwable);
                    HttpClientCollector.onThrowable(throwable);
                    // No response exists, so the close is reported with a null env id.
                    HttpClientCollector.onResponseClose(null);
                } else if ("getErrorStream".equals(methodName) || "getInputStream".equals(methodName)) {
                    // A stream getter failed after connect; the request is reported from the map
                    // attached during connect.
                    if (!(object instanceof TransformAccess)) {
                        return;
                    }
                    Object lopsAttribute = ((TransformAccess) object).getLopsAttribute();
                    if (lopsAttribute instanceof Map) {
                        Map map = (Map) lopsAttribute;
                        // Despite its name, eventId holds the span event, and estId holds its
                        // trace id.
                        Object eventId = map.get("spanevent");
                        String estId = null;
                        // No response header is read on this path, so envId stays null.
                        String envId = null;
                        // For a URL that is not collected, the connection keeps its attribute.
                        if (!HttpClientCollector.checkUrlCollectStatsAsync(map)) {
                            return;
                        }
                        if (eventId != null && eventId instanceof SpanEvent) {
                            SpanEvent spanEvent = (SpanEvent) eventId;
                            estId = spanEvent.getTraceId();
                            TraceCollector.onError(spanEvent, throwable);
                            TraceCollector.onFinallySpanEvent(spanEvent);
                        }
                        HttpClientCollector.onThrowableAsync(throwable, map, estId);
                        // The attribute is then cleared even when it was not a Map, so
                        // DisconnectInterceptor finds nothing to report for this connection.
                        HttpClientCollector.onResponseCloseAsync(envId, map, estId);
                    }
                    ((TransformAccess) object).setLopsAttribute(null);
                }
            }
        } catch (Exception e) {LogFactory.getLogger().log(Level.SEVERE, "", e);}
    }

    @Override
    public void onFinally(Object object, Object[] params, Object result, String className, String methodName) {
        try {
            if (!HttpClientCollector.INSTANCE.isEnable()) {
                return;
            }
            if ("connect".equals(methodName)) {
                // A repeat connect only resets the flag; no trace is ended for it.
                Boolean connected = isConnected.get();
                if (connected != null && connected) {
                    isConnected.set(false);
                } else {
                    Boolean hasError = hasErrorThreadLocal.get();
                    if (hasError != null && hasError) {
                        // After a failed connect the trace is closed and the map detached; on
                        // success onFinally(false) runs and the map stays attached for the stream
                        // and disconnect hooks to report the response.
                        TraceCollector.onFinally();
                        if (object instanceof TransformAccess) {
                            ((TransformAccess) object).setLopsAttribute(null);
                        }
                    } else {
                        TraceCollector.onFinally(false);
                    }
                    // Clears the collector's per-thread state and the error flag so the next
                    // connect on this thread starts fresh.
                    HttpClientCollector.clear();
                    hasErrorThreadLocal.set(null);
                }
            } else if ("getErrorStream".equals(methodName) || "getInputStream".equals(methodName)) {
                if (!(object instanceof TransformAccess)) {
                    return;
                }
                Object lopsAttribute = ((TransformAccess) object).getLopsAttribute();
                if (lopsAttribute != null && (lopsAttribute instanceof Map)) {
                    // The returned stream shares the same map instance, now holding the connection
                    // under "connection", which InputStreamInterceptor uses to read the response
                    // code.
                    if (result != null && (result instanceof TransformAccess)) {
                        Map map = (Map) lopsAttribute;
                        map.put("connection", object);
                        ((TransformAccess) result).setLopsAttribute(map);
                    }
                }
            }
        } catch (Exception e) {LogFactory.getLogger().log(Level.SEVERE, "", e);}
    }
}
