/*
 * Does the request-side work of the Jetty 12 URL probe for both interceptors. before reads trace
 * propagation values from the request headers or from a CSE context header and derives the source
 * URL. It then starts the transaction, profiler, URL statistics and trace records, tags the span
 * with configured headers, parameters and cookies, and writes trace headers onto the response.
 * after closes those records with the final status and runs body capture while a span exists. The
 * two calls share no fields; they are linked only through the static collectors' state, which the
 * async path saves and restores around a thread switch.
 */
package com.rendarel.apm.plugin.jetty12.url.interceptor;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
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
import com.rendarel.apm.plugin.jetty12.url.utils.LogUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Context;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Fields;

public class JettyChannelRequestInterceptor {
    public static void before(Request request, Response response, String className,
                              String methodName, String type) {

        SpanEvent spanEvent = null;

        String cseContext = request.getHeaders().get(Headers.CSE_CONTEXT.getValue());
        String domainId = request.getHeaders().get(Headers.DOMAIN_ID.getValue());
        String domainType = request.getHeaders().get(Headers.DOMAIN_TYPE.getValue());
        String traceId = request.getHeaders().get(Headers.TRACE_ID.getValue());
        String spanId = request.getHeaders().get(Headers.SPAN_ID.getValue());
        String sourceEvtId = request.getHeaders().get(Headers.SOURCE_EVENT_ID.getValue());
        String gTraceId = request.getHeaders().get(Headers.GTRACE_ID.getValue());
        String userFlag = request.getHeaders().get(Headers.USER_FLAG.getValue());
        String policyId = request.getHeaders().get(Headers.POLICY_ID.getValue());
        String txName = request.getHeaders().get(Headers.TXNANE_ID.getValue());
        String envId = request.getHeaders().get(Headers.ENV_ID.getValue());
        String otelheader = request.getHeaders().get(Headers.OTEL_HEADER.getValue());

        // A CSE context header takes precedence over the individual headers: all eleven values are
        // replaced by what its map yields, including values the request sent directly.
        if (cseContext != null) {
            Map<String, Object> traceMap = TraceCollector.getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(traceMap, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(traceMap, Headers.DOMAIN_TYPE.getValue());
            traceId = TraceCollector.getCseMapValue(traceMap, Headers.TRACE_ID.getValue());
            spanId = TraceCollector.getCseMapValue(traceMap, Headers.SPAN_ID.getValue());
            sourceEvtId =
                    TraceCollector.getCseMapValue(traceMap, Headers.SOURCE_EVENT_ID.getValue());
            gTraceId = TraceCollector.getCseMapValue(traceMap, Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(traceMap, Headers.USER_FLAG.getValue());
            policyId = TraceCollector.getCseMapValue(traceMap, Headers.POLICY_ID.getValue());
            txName = TraceCollector.getCseMapValue(traceMap, Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(traceMap, Headers.ENV_ID.getValue());
            otelheader = TraceCollector.getCseMapValue(traceMap, Headers.OTEL_HEADER.getValue());
        }

        String httpMethod = request.getMethod();
        HttpURI httpURI = request.getHttpURI();
        String realUrl = httpURI.getPath();
        LogUtils.logWithThreadName(Jetty12Interceptor.LEVEL, "before realUrl: " + (realUrl == null ? "null" : realUrl));
        String sourceUrl;
        // A request without a context contributes an empty context path rather than null.
        String contextPath = Optional.ofNullable(request.getContext()).map(Context::getContextPath).orElse("");
        String param = httpURI.getQuery();
        // UrlAnalysisUtils combines the raw path, decoded path, context path and host into the
        // source URL passed to the statistics, profiler and trace calls, while realUrl stays the
        // raw path.
        String bizSource = httpURI.getDecodedPath();
        LogUtils.logWithThreadName(Jetty12Interceptor.LEVEL, "before pathInfo: " + (bizSource == null ? "null" : bizSource));
        sourceUrl = UrlAnalysisUtils.getTargetUrl(realUrl, bizSource, contextPath, httpURI.getHost());
        LogUtils.logWithThreadName(Jetty12Interceptor.LEVEL, "before targetUrl: " + (sourceUrl == null ? "null" : sourceUrl));

        // Transaction naming runs even when no source URL could be derived.
        if (AgentConfigManager.isTxEnable()) {
            TransactionCollector.generateTxList(txName, sourceUrl, httpMethod);
        }
        // A null source URL skips statistics, profiling and tracing, so updateSpanEvent is not
        // called; the response headers and the user flag are still set below.
        if (sourceUrl != null) {
            ProfilerService.getInstance().generateTxTag(sourceUrl, httpMethod);
            UrlStatsCollector.onStart(sourceUrl, httpMethod, envId);
            // Only the real URL carries the query: path /orders with query id=7 gives
            // /orders?id=7, while the source URL stays without it.
            if (param != null) {
                realUrl = realUrl + '?' + param;
            }
            StartTraceRequest startTraceRequest =
                    new StartTraceRequest(className, methodName, traceId, spanId, gTraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(sourceUrl);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(httpMethod);
            startTraceRequest.setSourceEventId(sourceEvtId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setPolicyId(policyId);
            startTraceRequest.setOtelTraceParent(otelheader);
            // updateSpanEvent checks the result for null before tagging.
            spanEvent = TraceCollector.onStart(startTraceRequest);

            updateSpanEvent(spanEvent, request, envId);
        }
        // Runs whether or not a trace was started; same-domain is judged from the domain values,
        // which may come from the CSE context.
        setResponseHeader(response, envId, TraceCollector.isSameDomain(domainId, domainType));
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * Adds up to three headers. The virtual trace id and the trace id are each written only when
     * non-blank. The env id is written only for same-domain callers and only when positive, and it
     * is taken from IdentityConfigManager, not from the request.
     */
    private static void setResponseHeader(Response response, String currEnvId,
                                          boolean isEnvIdSameDomain) {
        String currTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(currTraceId)) {
            response.getHeaders().add(Headers.GTRACE_ID.getValue(), currTraceId);
        }
        currTraceId = TraceCollector.getTraceId();
        if (!StringUtils.isBlank(currTraceId)) {
            response.getHeaders().add(Headers.TRACE_ID.getValue(), currTraceId);
        }

        long currEnvIdLong = IdentityConfigManager.getEnvId();
        if (isEnvIdSameDomain && currEnvIdLong > 0) {
            response.getHeaders().add(Headers.ENV_ID.getValue(), String.valueOf(currEnvIdLong));
        }
    }


    /**
     * Tags go through TraceCollector.addTag; the span argument is only checked for null.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, Request request, String envId) {
        // 仅在已创建spanEvent时记录请求标签
        if (spanEvent != null) {
            String remoteAddr = Request.getRemoteAddr(request);
            TraceCollector.addTag("remoteAddr", remoteAddr);
            TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);

            String[] headKeys = UrlStatsConfig.getHeaderKeys();
            // Each configured header key is tagged even when the request lacks that header, in
            // which case null is passed as the value.
            for (String headKey : headKeys) {
                String headValue = request.getHeaders().get(headKey);
                TraceCollector.addTag(headKey, headValue);
            }

            String[] paramKeys = UrlStatsConfig.getParameterKeys();
            Fields parameterMap = null;
            // Parameter parsing can throw; the failure is logged and an empty Fields replaces the
            // result, so the tagging loop still runs.
            try {
                parameterMap = Request.getParameters(request);
            } catch (Exception e) {
                LogFactory.getLogger().log(Level.SEVERE, "getParameters error ", e);
                parameterMap = new Fields(new HashMap<>());
            }

            for (String paramKey : paramKeys) {
                String paramValue = parameterMap.getValue(paramKey);
                TraceCollector.addTag(paramKey, paramValue);
            }

            renderCookie(request);
        }
    }


    /**
     * Closes what before opened, using the request headers passed in. The env id and domain are
     * read again from the request or its CSE context, and the env id is dropped for cross-domain
     * callers. The error flag and type are read from the trace before UrlStatsCollector.onFinally
     * runs, and its boolean result is passed on to TraceCollector.onFinally. The API call-stack
     * tag is removed last.
     */
    public static void after(HttpFields headers, Charset encodin, String url, int status) {
        String envId = headers.get(Headers.ENV_ID.getValue());

        String domainId = headers.get(Headers.DOMAIN_ID.getValue());
        String domainType = headers.get(Headers.DOMAIN_TYPE.getValue());
        String cseContext = headers.get(Headers.CSE_CONTEXT.getValue());
        if (cseContext != null) {
            Map<String, Object> reflexMap = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(reflexMap, Headers.ENV_ID.getValue());
            domainId = TraceCollector.getCseMapValue(reflexMap, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(reflexMap, Headers.DOMAIN_TYPE.getValue());
        }
        // 非同域请求不记录envId
        if (!TraceCollector.isSameDomain(domainId, domainType)) {
            envId = null;
        }
        boolean hasErr = TraceCollector.hasException();
        String errorType = TraceCollector.getExceptionType();
        LogUtils.logWithThreadName(Jetty12Interceptor.LEVEL, "after request: " + url);
        boolean popErr = UrlStatsCollector.onFinally(status, envId, url, hasErr, errorType);
        SpanEvent spanevent = TraceCollector.getSpanEvent();
        if (spanevent != null) {
            if (UrlStatsConfig.isBodyDetail()) {
                TomcatBodyData.end(encodin.name(), "UTF-8", headers.get("Content-Encoding"));
            }
            // A positive configured code length enables business-error parsing; zero or less skips
            // it.
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                TomcatBodyData.parseBizError("UTF-8", headers.get("Content-Encoding"));
            }
        }
        TraceCollector.onFinally(status, popErr);
        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
    }

    /**
     * For each configured key, the first cookie whose name matches ignoring case supplies the
     * value; for example, the key SESSION matches a cookie named session. Keys with no match are
     * not tagged, and a null cookie list tags nothing.
     */
    private static void renderCookie(Request request) {
        String[] cookieKeys = UrlStatsConfig.getCookieKeys();
        List<HttpCookie> cookies = Request.getCookies(request);
        if (cookies != null) {
            for (String cookiKey : cookieKeys) {
                String cookieValue = null;
                for (HttpCookie cookie : cookies) {
                    if (cookie.getName().equalsIgnoreCase(cookiKey)) {
                        cookieValue = cookie.getValue();
                        break;
                    }
                }
                if (cookieValue != null) {
                    TraceCollector.addTag(cookiKey, cookieValue);
                }
            }
        }
    }
}
