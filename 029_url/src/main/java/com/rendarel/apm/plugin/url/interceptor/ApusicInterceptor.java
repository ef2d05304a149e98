/*
 * Traces each Apusic HTTP request. onStart casts the intercepted WebContainer and its HttpProtocol
 * argument and caches the response in ResponseCache. When URL stats are enabled, it calls before,
 * which reads the trace headers, starts URL stats and a span, tags the span and echoes trace ids
 * on the response. onError hands the throwable to the trace and URL stats collectors, and
 * onFinally clears ResponseCache and, when enabled, calls after to record the status, handle body
 * data and end the trace. These hooks share state only through the collectors' static calls and a
 * thread-local, and each catches and logs its own exceptions.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.apusic.web.container.Response;
import com.apusic.web.container.WebContainer;
import com.apusic.web.http.Cookies;
import com.apusic.web.http.HttpProtocol;
import com.apusic.web.http.MimeHeaders;
import com.apusic.web.http.ServerCookie;
import com.apusic.web.http.util.MessageBytes;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.url.collector.ResponseCache;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlAnalysisUtils;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlSampleFilter;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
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

import javax.servlet.http.HttpServletResponse;

/**
 * <br>
 * 功能简述: 处理所有的请求url
 * 功能详细描述:
 */
public class ApusicInterceptor implements Interceptor {
    private boolean isApmAsync = false;
    private static final Logger LOGGER = LogFactory.getLogger();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try{
            LOGGER.info("apusic info");
            WebContainer container = (WebContainer) object;
            HttpProtocol http = (HttpProtocol) args[0];
            Response response = http.response;
            // The response is cached before the enable check, so it is set even when URL stats are
            // off; onFinally clears it in either case.
            ResponseCache.setResponse(response);
            if (UrlStatsCollector.INSTANCE.isEnable()) {
                before(http, container, className, methodName,
                        WebContainerType.Apusic.toString());
                LOGGER.info("apusic info before");
            }
        }catch(Exception ex){
            // Exceptions are logged with an empty message and swallowed rather than propagated
            // into the container's request processing.
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e,
            String className, String methodName) {
        try
        {
            // Both calls share one try, so if the trace collector throws, URL stats never see this
            // throwable.
            TraceCollector.onError(e);
            UrlStatsCollector.onThrowable(e);
        }catch(Exception ex)
        {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result,
            String className, String methodName) {
        try
        {
            // Cleared before the enable check to match onStart, which sets the cache whatever the
            // flag.
            ResponseCache.clear();
            // The flag is read again here rather than remembered from onStart, so a change between
            // the two calls can run after without a matching before, or skip it.
            if (UrlStatsCollector.INSTANCE.isEnable())
            {
                HttpProtocol http = (HttpProtocol) args[0];
                Response  response = http.response;
                // The status is whatever the response holds once doProcessRequest has returned or
                // thrown.
                after(http, WebContainerType.Apusic.toString(), response.getStatus());
                LOGGER.info("apusic info finally");
            }
            LOGGER.info("apusic info end");
        }catch(Exception ex)
        {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

    }


    public static void before(HttpProtocol http, WebContainer container,
            String className, String methodName, String type) {
        // Body capture starts first, so that TomcatBodyData.end or parseBizError in after has a
        // matching start.
        if (UrlStatsConfig.isBodyDetail()) {
            TomcatBodyData.start();
        }
        MimeHeaders requestHeaders = http.requestHeaders();
        String cseContext = requestHeaders.getHeader(Headers.CSE_CONTEXT
                .getValue());
        String domainId = requestHeaders.getHeader(Headers.DOMAIN_ID
                .getValue());
        String domainType = requestHeaders.getHeader(Headers.DOMAIN_TYPE
                .getValue());
        String traceId = requestHeaders
                .getHeader(Headers.TRACE_ID.getValue());
        String spanId = requestHeaders.getHeader(Headers.SPAN_ID.getValue());
        String sourceEventId = requestHeaders.getHeader(Headers.SOURCE_EVENT_ID
                .getValue());
        String gtraceId = requestHeaders.getHeader(Headers.GTRACE_ID
                .getValue());
        String policyId = requestHeaders.getHeader(Headers.POLICY_ID.getValue());
        String userFlag = requestHeaders
                .getHeader(Headers.USER_FLAG.getValue());
        String txName = requestHeaders.getHeader(Headers.TXNANE_ID.getValue());
        String envId = requestHeaders.getHeader(Headers.ENV_ID.getValue());
        String otelheader = requestHeaders.getHeader(Headers.OTEL_HEADER
                .getValue());
        // A CSE context header, when present, overrides every individually sent trace header with
        // the value from its parsed map.
        if (cseContext != null) {
            Map<String, Object> map = TraceCollector
                    .getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(map,
                    Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map,
                    Headers.DOMAIN_TYPE.getValue());
            traceId = TraceCollector
                    .getCseMapValue(map, Headers.TRACE_ID.getValue());
            spanId = TraceCollector
                    .getCseMapValue(map, Headers.SPAN_ID.getValue());
            sourceEventId = TraceCollector.getCseMapValue(map,
                    Headers.SOURCE_EVENT_ID.getValue());
            gtraceId = TraceCollector.getCseMapValue(map,
                    Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(map,
                    Headers.USER_FLAG.getValue());
            policyId = TraceCollector.getCseMapValue(map,
                    Headers.POLICY_ID.getValue());
            txName = TraceCollector
                    .getCseMapValue(map, Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            otelheader = TraceCollector.getCseMapValue(map, Headers.OTEL_HEADER.getValue());
        }

        //-----------------------借助request，获取请求的相关信息--------------
        String method = http.method().getString();
        MessageBytes messageBytes = http.requestURI();
        // url信息收集，realUrl
        String realUrl = messageBytes.toString();
        // url目标地址
        String targetUrl;
        String appName = container.getContextPath();
        String queryString = http.queryString().getString();
        // pathInfo is passed as null, so getTargetUrl works only from the raw URI and the context
        // path.
        String pathInfo = null;
        //生成targetUrl，为null时不做下面的事情
        targetUrl = UrlAnalysisUtils.getTargetUrl(realUrl, pathInfo, appName);
        // Transaction listing runs before the null check on targetUrl, so it also sees requests
        // that get no stats or span.
        if (AgentConfigManager.isTxEnable()) {
            TransactionCollector.generateTxList(txName, targetUrl, method);
        }
        if (targetUrl != null) {
            ProfilerService.getInstance().generateTxTag(targetUrl, method);
            UrlStatsCollector.onStart(targetUrl, method, envId);
            // The query is appended only to the real URL sent with the span, while targetUrl stays
            // bare for stats and tags; for example, URI /app/a with query x=1 gives realUrl
            // /app/a?x=1.
            if (queryString != null) {
                realUrl = realUrl + "?" + queryString;
            }
            // The incoming trace, span and gtrace ids are passed in, so the span can join an
            // upstream trace when those headers were sent.
            StartTraceRequest startTraceRequest = new StartTraceRequest(
                    className, methodName, traceId, spanId, gtraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(targetUrl);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(method);
            startTraceRequest.setSourceEventId(sourceEventId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setOtelTraceParent(otelheader);
            startTraceRequest.setPolicyId(policyId);
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
            // A null span from onStart makes updateSpanEvent add no tags.
            updateSpanEvent(spanEvent, http, envId);
        }
        // Response headers are set even when targetUrl is null, and the env id is echoed only for
        // a same-domain caller.
        setResponseHeader(http.response, envId,
                TraceCollector.isSameDomain(domainId, domainType));
        // The user flag is stored per thread whatever targetUrl turned out to be.
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * 
     * <br>
     * 功能简述: 回显到客户端的header操作
     * 功能详细描述:
     * @param response
     * @param envId
     * @param isSameDomain
     */
    private static void setResponseHeader(HttpServletResponse response,
            String envId, boolean isSameDomain) {
        // Blank ids are skipped, so no empty headers are added. The env id header needs both a
        // same-domain caller and a positive configured env id, so a configured id of 0 adds
        // nothing.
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
            response.addHeader(Headers.ENV_ID.getValue(),
                    String.valueOf(agentEnvId));
        }
    }

    /**
     * Tags the current trace with the remote address, the caller's env id, the configured header
     * values, the configured parameters read through getPathParameter, and matching cookies.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, HttpProtocol request,
            String envId) {
        if (spanEvent != null) {
            String remoteAddr = request.getRemoteAddr();
            TraceCollector.addTag("remoteAddr", remoteAddr);
            TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);
            //请求收集header的信息
            String[] headKeys = UrlStatsConfig.getHeaderKeys();
            // The configured key arrays are iterated directly, so they must not be null. Each key
            // is tagged even when the request lacks it, passing a null value to addTag.
            for (String headKey : headKeys) {
                String value = request.requestHeaders().getHeader(headKey);
                TraceCollector.addTag(headKey, value);
            }
            //请求收集参数的信息
            String[] paramKeys = UrlStatsConfig.getParameterKeys();
            for (String paramKey : paramKeys) {
                String value = request.getPathParameter(paramKey);
                TraceCollector.addTag(paramKey, value);
            }
            renderCookie(request);
        }

    }

    /**
     * The env id and domain headers, or the CSE context, are read again because before keeps
     * nothing in fields. A caller from another domain has its env id nulled before URL stats
     * record it.
     */
    public static void after(HttpProtocol http, String type, int code) {
        MimeHeaders requestHeaders = http.requestHeaders();
        String envId = requestHeaders.getHeader(Headers.ENV_ID.getValue());
        String domainId = requestHeaders.getHeader(Headers.DOMAIN_ID.getValue());
        String domainType = requestHeaders.getHeader(Headers.DOMAIN_TYPE
                .getValue());
        String cseContext = requestHeaders.getHeader(Headers.CSE_CONTEXT
                .getValue());
        if (cseContext != null) {
            Map<String, Object> map = TraceCollector
                    .getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            domainId = TraceCollector.getCseMapValue(map,
                    Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map,
                    Headers.DOMAIN_TYPE.getValue());
        }

        if (!TraceCollector.isSameDomain(domainId, domainType)) {
            envId = null;
        }

        // Exception state is read first, so that UrlStatsCollector.onFinally can weigh it with the
        // status code and URI; the hasError it returns is passed to TraceCollector.onFinally.
        boolean hasException = TraceCollector.hasException();
        String exceptionType = TraceCollector.getExceptionType();
        boolean hasError = UrlStatsCollector.onFinally(code, envId,
                http.requestURI().getString(), hasException, exceptionType);
        //获取到span
        SpanEvent spanevent = TraceCollector.getSpanEvent();
        // Body data is handled only when a span exists, and it is ended while that span is still
        // current, before TraceCollector.onFinally.
        if (spanevent != null) {
            //参数收集：可由采集到的数据，用户配置使用，获取body内容
            if (UrlStatsConfig.isBodyDetail()) {
                // The body is decoded using the request URI encoding, UTF-8, and the response
                // Content-Encoding header.
                TomcatBodyData.end(http.getURIEncoding(), "UTF-8",
                        http.response.getHeader("Content-Encoding"));

            }
            // Business error parsing runs only when a positive code length is configured; it
            // decodes with UTF-8 and the response Content-Encoding.
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                TomcatBodyData.parseBizError("UTF-8",
                        http.response.getHeader("Content-Encoding"));
            }
        }

        // Runs whether or not a span existed, with the status code and the error flag from URL
        // stats.
        TraceCollector.onFinally(code, hasError);

        // The API call-stack tag is removed on every call to after, even without a span.
        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
    }

    /**
     * 
     * <br>
     * 功能简述: 请求收集cookie信息
     * 功能详细描述:
     * @param request
     */
    private static void renderCookie(HttpProtocol request) {
        // For each configured key, the cookies are scanned in order and the first whose name
        // matches ignoring case wins; with keys [sid] and cookies SID=a, sid=b, the tag is sid=a.
        String[] cookieKeys = UrlStatsConfig.getCookieKeys();
        Cookies cookies = request.getCookies();
        if (cookies != null) {
            for (String cookieKey : cookieKeys) {
                String cookieValue = null;
                int cookieCount = cookies.getCookieCount();
                // The cookie count is read again for each key; with zero cookies the value stays
                // null.
                if (cookieCount > 0) {
                    for (int i = 0; i < cookieCount; i++) {
                        ServerCookie cookie = cookies.getCookie(i);
                        if (cookie.getName().equalsIgnoreCase(cookieKey)) {
                            cookieValue = cookie.getValue().getString();
                            break;
                        }
                    }
                }
                // Unmatched cookie keys add no tag, unlike headers and parameters, which are
                // tagged even with a null value.
                if (cookieValue != null) {
                    TraceCollector.addTag(cookieKey, cookieValue);
                }
            }
        }
    }
}
