/*
 * Reads trace propagation values from the request headers, or from a single CSE context header
 * that overrides all of them. It then starts per-URL stats, the transaction list and an entry
 * span, tags the span from configured headers, parameters and cookies, and writes trace and env
 * ids to the response. after reads the domain headers again, lets URL stats decide whether the
 * request erred, optionally captures the body, and ends the span. Thread-local state links before
 * and after, so both run on one thread unless clearAsyncData and saveAsyncData move it through the
 * request attribute.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlAnalysisUtils;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlSampleFilter;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.profiler.ClassStackTagType;
import com.rendarel.apm.bootstrap.profiler.ProfilerService;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Begin and end of a served request for the servlet (javax) containers. before starts URL stats
 * and an entry span from the incoming headers, after finishes them with the status. When a
 * dispatch ends with the request still async, clearAsyncData parks the thread's state on the
 * request; the async dispatch that resumes it calls saveAsyncData to bring it back to its thread.
 */
public class UrlInterceptor {

    /**
     * Call this at the start of serving a request, on the thread that later calls after or
     * clearAsyncData. type becomes the span kind.
     */
    public static void before(HttpServletRequest request, HttpServletResponse response, String className,
                              String methodName, String type) {
        if (UrlStatsConfig.isBodyDetail()) {
            // Body capture is begun whenever body detail is configured; after ends it only if the
            // thread holds a span.
            TomcatBodyData.start();
        }
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String traceId = request.getHeader(Headers.TRACE_ID.getValue());
        String spanId = request.getHeader(Headers.SPAN_ID.getValue());
        String sourceEventId = request.getHeader(Headers.SOURCE_EVENT_ID.getValue());
        String gTraceId = request.getHeader(Headers.GTRACE_ID.getValue());
        String userFlag = request.getHeader(Headers.USER_FLAG.getValue());
        String policyId = request.getHeader(Headers.POLICY_ID.getValue());
        String txName = request.getHeader(Headers.TXNANE_ID.getValue());
        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String otelHeader = request.getHeader(Headers.OTEL_HEADER.getValue());
        if (cseContext != null) {
            // A CSE context header replaces every value read above, including values that were
            // present as separate headers.
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
            traceId = TraceCollector.getCseMapValue(map, Headers.TRACE_ID.getValue());
            spanId = TraceCollector.getCseMapValue(map, Headers.SPAN_ID.getValue());
            sourceEventId = TraceCollector.getCseMapValue(map, Headers.SOURCE_EVENT_ID.getValue());
            gTraceId = TraceCollector.getCseMapValue(map, Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(map, Headers.USER_FLAG.getValue());
            policyId = TraceCollector.getCseMapValue(map, Headers.POLICY_ID.getValue());
            txName = TraceCollector.getCseMapValue(map, Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            otelHeader = TraceCollector.getCseMapValue(map, Headers.OTEL_HEADER.getValue());
        }

        String httpMethod = request.getMethod();
        String realUrl = request.getRequestURI();
        // The key is derived from the URI, path info, context path and server name. When it is
        // null, no stats, profiler tag or span is started.
        String urlKey = UrlAnalysisUtils.getTargetUrl(realUrl, request.getPathInfo(), request.getContextPath(),
                request.getServerName());
        if (AgentConfigManager.isTxEnable()) {
            // The transaction list is built from the incoming txName even when urlKey is null.
            TransactionCollector.generateTxList(txName, urlKey, httpMethod);
        }
        if (urlKey != null) {
            ProfilerService.getInstance().generateTxTag(urlKey, httpMethod);
            UrlStatsCollector.onStart(urlKey, httpMethod, envId);
            String queryString = request.getQueryString();
            if (queryString != null) {
                // The query string is appended only to the real source; the span's source stays
                // urlKey. For example, /shop/cart with id=7 gives /shop/cart?id=7.
                realUrl += "?" + queryString;
            }
            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId,
                    gTraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(urlKey);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(httpMethod);
            startTraceRequest.setSourceEventId(sourceEventId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setPolicyId(policyId);
            startTraceRequest.setOtelTraceParent(otelHeader);
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
            // Tags are added only when a span was started.
            updateSpanEvent(spanEvent, request, envId);
        }
        // Response headers are written even when urlKey is null, from whatever trace ids this
        // thread already holds.
        setResponseHeader(response, envId, TraceCollector.isSameDomain(domainId, domainType));
        // The incoming user flag is stored for this thread even when no span was started.
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * Blank ids are not written. The env id header carries the agent's own env id, and only for
     * callers in the same domain when that id is positive.
     */
    private static void setResponseHeader(HttpServletResponse response, String envId, boolean isSameDomain) {
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            response.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
        }
        String traceId = TraceCollector.getTraceId();
        if (!StringUtils.isBlank(traceId)) {
            response.addHeader(Headers.TRACE_ID.getValue(), traceId);
        }
        long agentEnvId = IdentityConfigManager.getEnvId();
        if (isSameDomain && agentEnvId > 0) {
            response.addHeader(Headers.ENV_ID.getValue(), String.valueOf(agentEnvId));
        }
    }

    /**
     * A null span means nothing was started on this thread, so nothing is tagged.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, HttpServletRequest request, String envId) {
        if (spanEvent == null) {
            return;
        }
        TraceCollector.addTag("remoteAddr", request.getRemoteAddr());
        TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);
        for (String key : UrlStatsConfig.getHeaderKeys()) {
            // A configured key missing from the request is tagged with a null value, since
            // getHeader returns null for absent headers.
            TraceCollector.addTag(key, request.getHeader(key));
        }
        for (String key : UrlStatsConfig.getParameterKeys()) {
            TraceCollector.addTag(key, request.getParameter(key));
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            // Cookie names match case-insensitively, and only the first matching cookie per key is
            // tagged. For example, key session matches a cookie named SESSION.
            for (String key : UrlStatsConfig.getCookieKeys()) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equalsIgnoreCase(key)) {
                        TraceCollector.addTag(key, cookie.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same as the four-argument form, with the status the response holds.
     */
    public static void after(HttpServletRequest request, HttpServletResponse response, String type) {
        after(request, response, type, response.getStatus());
    }

    /**
     * Ends the request on the thread that holds its state. The status is used as given and,
     * together with the recorded exception, decides whether the request counts as an error.
     */
    public static void after(HttpServletRequest request, HttpServletResponse response, String type, int status) {
        String envId = request.getHeader(Headers.ENV_ID.getValue());
        String domainId = request.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeader(Headers.DOMAIN_TYPE.getValue());
        String cseContext = request.getHeader(Headers.CSE_CONTEXT.getValue());
        if (cseContext != null) {
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
        }
        if (!TraceCollector.isSameDomain(domainId, domainType)) {
            // For requests from another domain, null is passed to URL stats as the env id.
            envId = null;
        }
        boolean hasException = TraceCollector.hasException();
        String exceptionType = TraceCollector.getExceptionType();
        // The span is ended with this stats verdict, not with hasException alone.
        boolean hasError = UrlStatsCollector.onFinally(status, envId, request.getRequestURI(), hasException,
                exceptionType);
        // Body capture and business-error parsing run only when this thread holds a span.
        if (TraceCollector.getSpanEvent() != null) {
            String contentEncoding = response.getHeader("Content-Encoding");
            if (UrlStatsConfig.isBodyDetail()) {
                TomcatBodyData.end(request.getCharacterEncoding(), response.getCharacterEncoding(), contentEncoding);
            }
            // A biz code length of zero or less turns business error parsing off.
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                TomcatBodyData.parseBizError(response.getCharacterEncoding(), contentEncoding);
            }
        }
        // Ends the span only after the body steps above, whose guard reads the current span
        // through getSpanEvent.
        TraceCollector.onFinally(status, hasError);
        // Clears the API call stack tag on this thread.
        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
    }

    /**
     * Brings the state that clearAsyncData parked on the request back to this thread; nothing
     * happens when none is parked.
     */
    public static void saveAsyncData(TransformAccess request) {
        Object attribute = request.getLopsAttribute();
        if (!(attribute instanceof RequestContext)) {
            return;
        }
        RequestContext context = (RequestContext) attribute;
        TraceCollector.setSpanEvent(context.getSpanEvent());
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(context.getUserFlag());
        TraceCollector.G_TRACE_ID_THREAD_LOCAL.set(context.getgTraceId());
        TraceCollector.POLICY_ID_THREAD_LOCAL.set(context.getPolicyId());
        UrlStatsCollector.setThreadLocalMap(context.getMap());
        // Each queue gets back the entry that clearAsyncData popped, restoring this request's
        // top-of-queue state.
        UrlStatsCollector.pushStatsQueue(context.getUrlStats());
        UrlStatsCollector.pushTimeQueue(context.getTime());
        UrlStatsCollector.pushPkQueue(context.getPrimaryKey());
        TransactionCollector.setTxName(context.getTxName());
        // Clears the attribute, so a later dispatch of the same request does not restore the same
        // state twice.
        request.setLopsAttribute(null);
    }

    /**
     * Moves this thread's trace, transaction and URL stats state onto the request and clears the
     * thread, so it does not carry the request into the next one it serves.
     */
    public static void clearAsyncData(TransformAccess request) {
        RequestContext context = new RequestContext();
        // Thread state is read into the context before the clears below; reading it afterwards
        // would capture emptied values.
        context.setSpanEvent(TraceCollector.getSpanEvent());
        context.setMap(UrlStatsCollector.getThreadLocalMap());
        context.setTxName(TransactionCollector.getTxName());
        context.setUserFlag(TraceCollector.USER_FLAG_THREAD_LOCAL.get());
        context.setgTraceId(TraceCollector.G_TRACE_ID_THREAD_LOCAL.get());
        context.setPolicyId(TraceCollector.POLICY_ID_THREAD_LOCAL.get());
        TraceCollector.clear();
        TransactionCollector.clear();
        UrlStatsCollector.clearThreadLocal();
        // Pops one entry from each of the stats, time and primary key queues; these are the
        // counterparts of the pushes in saveAsyncData.
        context.setUrlStats(UrlStatsCollector.popStatsQueue());
        context.setTime(UrlStatsCollector.popTimeQueue());
        context.setPrimaryKey(UrlStatsCollector.popPkQueue());
        // Replaces any earlier attribute. saveAsyncData acts only when the attribute is a
        // RequestContext.
        request.setLopsAttribute(context);
    }
}
