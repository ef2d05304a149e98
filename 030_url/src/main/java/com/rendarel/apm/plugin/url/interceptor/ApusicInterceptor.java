/*
 * Collects URL statistics and trace spans for requests handled by a WebContainer whose intercepted
 * method takes an HttpProtocol as its first argument. onStart caches the response in ResponseCache
 * and, when UrlStatsCollector is enabled, calls before. before reads propagated trace headers, or
 * the CSE context that overrides them, derives a URL key, opens stats and a span, tags it and
 * writes trace ids back as response headers. onError passes the throwable to both collectors.
 * onFinally clears ResponseCache and, when enabled, calls after, which closes stats and the span
 * with the response status and removes the API call-stack tag.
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
 * Apusic应用服务器的url采集拦截器
 */
public class ApusicInterceptor implements Interceptor {
    private boolean isApmAsync = false;
    private static final Logger LOGGER = LogFactory.getLogger();

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String methodName) {
        try {
            LOGGER.info("apusic info");
            // These casts assume the target is a WebContainer and args[0] an HttpProtocol; a
            // failed cast is caught below and only logged, so the request goes on without tracing.
            WebContainer host = (WebContainer) obj;

            HttpProtocol protocol = (HttpProtocol) args[0];
            Response response = protocol.response;

            // The response is cached even when URL stats are disabled; onFinally clears the cache
            // unconditionally, pairing each onStart with a clear.
            ResponseCache.setResponse(response);

            if (UrlStatsCollector.INSTANCE.isEnable()) {
                before(protocol, host, className, methodName, WebContainerType.Apusic.toString());
                LOGGER.info("apusic info before");
            }
        } catch (Exception e) {
            LogFactory.getLogger().info("ApusicInterceptor onStart is exception");
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        // An empty array is returned on every path, including when an exception was caught.
        return new Object[0];
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable e, String className, String methodName) {
        try {
            // Both collectors receive the same throwable; a failure in either is logged and
            // swallowed rather than rethrown.
            TraceCollector.onError(e);
            UrlStatsCollector.onThrowable(e);
        } catch (Exception e2) {
            LogFactory.getLogger().log(Level.SEVERE, "", e2);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object result, String className, String methodName) {
        try {

            // Cleared before the enabled check, so the cached response is dropped even if stats
            // were switched off while the request ran.
            ResponseCache.clear();

            if (UrlStatsCollector.INSTANCE.isEnable()) {

                HttpProtocol protocol = (HttpProtocol) args[0];
                Response response = protocol.response;

                // The status is read only now, after the intercepted method has run, so it is
                // whatever the response holds at that point.
                after(protocol, WebContainerType.Apusic.toString(), response.getStatus());
                LOGGER.info("apusic info finally");
            }
            LOGGER.info("apusic info end");
        } catch (Exception e) {
            LogFactory.getLogger().info("ApusicInterceptor onFinally is exception");
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * 采集url的开始方法
     *
     * @param http
     * @param host
     * @param className
     * @param methodName
     * @param type
     */

    public static void before(HttpProtocol http, WebContainer host, String className, String methodName,
            String type) {
        // Body capture starts only when body detail is configured; after ends it under the same
        // check, and only if a span exists.
        if (UrlStatsConfig.isBodyDetail()) {
            TomcatBodyData.start();
        }

        MimeHeaders mimeHeader = http.requestHeaders();

        // Each trace field first comes from its own request header; a header that is absent leaves
        // the field null.
        String cseContext = mimeHeader.getHeader(com.rendarel.apm.bootstrap.trace.Headers.CSE_CONTEXT.getValue());
        String domainId = mimeHeader.getHeader(com.rendarel.apm.bootstrap.trace.Headers.DOMAIN_ID.getValue());
        String domainType = mimeHeader.getHeader(com.rendarel.apm.bootstrap.trace.Headers.DOMAIN_TYPE.getValue());

        String traceId = mimeHeader.getHeader(com.rendarel.apm.bootstrap.trace.Headers.TRACE_ID.getValue());
        String spanId = mimeHeader.getHeader(com.rendarel.apm.bootstrap.trace.Headers.SPAN_ID.getValue());
        String sourceEventId = mimeHeader
                .getHeader(com.rendarel.apm.bootstrap.trace.Headers.SOURCE_EVENT_ID.getValue());
        String gtraceId = mimeHeader
                .getHeader(com.rendarel.apm.bootstrap.trace.Headers.GTRACE_ID.getValue());
        String policyId = mimeHeader.getHeader(Headers.POLICY_ID.getValue());
        String userFlag = mimeHeader
                .getHeader(com.rendarel.apm.bootstrap.trace.Headers.USER_FLAG.getValue());

        String txName = mimeHeader.getHeader(Headers.TXNANE_ID.getValue());

        String envId = mimeHeader.getHeader(Headers.ENV_ID.getValue());
        String otelheader = mimeHeader.getHeader(Headers.OTEL_HEADER.getValue());
        // When a CSE context header is present, every field is replaced by the value from its
        // decoded map, so a separate TRACE_ID or ENV_ID header is ignored even if it was sent.
        if (cseContext != null) {
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());

            traceId = TraceCollector.getCseMapValue(map, Headers.TRACE_ID.getValue());
            spanId = TraceCollector.getCseMapValue(map, Headers.SPAN_ID.getValue());
            sourceEventId = TraceCollector.getCseMapValue(map, Headers.SOURCE_EVENT_ID.getValue());
            gtraceId = TraceCollector.getCseMapValue(map, Headers.GTRACE_ID.getValue());
            userFlag = TraceCollector.getCseMapValue(map, Headers.USER_FLAG.getValue());
            policyId = TraceCollector.getCseMapValue(map, Headers.POLICY_ID.getValue());
            txName = TraceCollector.getCseMapValue(map, Headers.TXNANE_ID.getValue());
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());
            otelheader = TraceCollector.getCseMapValue(map, Headers.OTEL_HEADER.getValue());
        }

        // 获取其它url参数
        String httpMethod = http.method().getString();
        MessageBytes messageBytes = http.requestURI();
        String realUrl = messageBytes.toString();
        String contextPath = host.getContextPath();

        String queryString = http.queryString().getString();
        String servletPath = null;
        // servletPath is always null here, so the key depends only on the request URI and the
        // context path; a null key skips stats, profiling tags and the span below.
        String urlKey = UrlAnalysisUtils.getTargetUrl(realUrl, servletPath, contextPath);
        // 事务性能收集
        if (AgentConfigManager.isTxEnable()) {
            // Runs even when urlKey is null, so the transaction list is built for requests that
            // get no URL stats or span.
            TransactionCollector.generateTxList(txName, urlKey, httpMethod);
        }

        if (urlKey != null) {
            // 状态机处理
            ProfilerService.getInstance().generateTxTag(urlKey, httpMethod);
            // Stats are keyed by urlKey, not by the URL with its query string, so requests
            // differing only in query parameters share one entry.
            UrlStatsCollector.onStart(urlKey, httpMethod, envId);
            // 获取真实url：包含queryString
            if (queryString != null) {
                // For example requestURI /shop/items with queryString id=7 gives realUrl
                // /shop/items?id=7, which goes only into the span's real source; a null query
                // leaves realUrl unchanged.
                realUrl += "?" + queryString;
            }

            StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceId, spanId,
                    gtraceId);
            startTraceRequest.setKind(type);
            startTraceRequest.setSource(urlKey);
            startTraceRequest.setRealSource(realUrl);
            startTraceRequest.setHttpMethod(httpMethod);
            startTraceRequest.setSourceEventId(sourceEventId);
            startTraceRequest.setDomainId(domainId);
            startTraceRequest.setDomainType(domainType);
            startTraceRequest.setSampleFilter(new UrlSampleFilter());
            startTraceRequest.setOtelTraceParent(otelheader);
            startTraceRequest.setPolicyId(policyId);
            // onStart may return null, in which case updateSpanEvent adds no tags.
            SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
            updateSpanEvent(spanEvent, http, envId);

        }
        // Response headers and the user flag are set whether or not a URL key was found; the flag
        // is stored in a ThreadLocal on the request thread.
        setResponseHeader(http.response, envId, TraceCollector.isSameDomain(domainId, domainType));
        TraceCollector.USER_FLAG_THREAD_LOCAL.set(userFlag);
    }

    /**
     * GTRACE_ID and TRACE_ID are added only when non-blank. ENV_ID is added only when the caller
     * is in the same domain and the agent's env id is positive, so an env id of 0 or a caller from
     * another domain adds no ENV_ID header.
     */
    private static void setResponseHeader(HttpServletResponse response, String envId, boolean isSameDomain) {

        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            response.addHeader(com.rendarel.apm.bootstrap.trace.Headers.GTRACE_ID.getValue(), gTraceId);
        }
        String traceId = TraceCollector.getTraceId();
        if (!StringUtils.isBlank(traceId)) {
            response.addHeader(com.rendarel.apm.bootstrap.trace.Headers.TRACE_ID.getValue(), traceId);
        }

        long agentEnvId = IdentityConfigManager.getEnvId();
        if (isSameDomain && agentEnvId > 0) {
            response.addHeader(Headers.ENV_ID.getValue(), String.valueOf(agentEnvId));
        }
    }

    /**
     * Tags the span just opened with the remote address, the inbound env id, one tag per
     * configured header key and parameter key, then the matching cookies. Each value is passed to
     * addTag exactly as read, so a configured key missing from the request yields a null value.
     */
    private static void updateSpanEvent(SpanEvent spanEvent, HttpProtocol request, String envId) {
        if (spanEvent != null) {
            // 设置tag,包含段头和参数
            String remoteAddr = request.getRemoteAddr();
            TraceCollector.addTag("remoteAddr", remoteAddr);
            TraceCollector.addTag(Headers.ENV_ID.getValue(), envId);

            String[] keys = UrlStatsConfig.getHeaderKeys();
            for (String key : keys) {
                String value = request.requestHeaders().getHeader(key);
                TraceCollector.addTag(key, value);
            }
            keys = UrlStatsConfig.getParameterKeys();
            for (String key : keys) {
                // Configured parameter keys are read through getPathParameter.
                String value = request.getPathParameter(key);
                TraceCollector.addTag(key, value);
            }
            renderCookie(request);

        }
    }

    /**
     * 采集url的结束方法
     *
     * @param http
     * @param type
     * @param code
     */

    public static void after(HttpProtocol http, String type, int code) {
        // Recomputes envId and the domain from the request headers instead of reusing values from
        // before, applying the same CSE-context override so both ends agree on the domain.
        MimeHeaders mimeHeader = http.requestHeaders();

        int status = code;

        String envId = mimeHeader.getHeader(Headers.ENV_ID.getValue());
        String domainId = mimeHeader
                .getHeader(com.rendarel.apm.bootstrap.trace.Headers.DOMAIN_ID.getValue());
        String domainType = mimeHeader
                .getHeader(com.rendarel.apm.bootstrap.trace.Headers.DOMAIN_TYPE.getValue());

        String cseContext = mimeHeader.getHeader(com.rendarel.apm.bootstrap.trace.Headers.CSE_CONTEXT.getValue());

        if (cseContext != null) {
            Map<String, Object> map = TraceCollector.getTraceMapByCseContext(cseContext);
            envId = TraceCollector.getCseMapValue(map, Headers.ENV_ID.getValue());

            domainId = TraceCollector.getCseMapValue(map, Headers.DOMAIN_ID.getValue());
            domainType = TraceCollector.getCseMapValue(map, Headers.DOMAIN_TYPE.getValue());
        }
        // For example a request from another domain reports a null envId to the stats, while a
        // same-domain request passes its header value through.
        if (!TraceCollector.isSameDomain(domainId, domainType)) {
            envId = null;// 非同域不上传
        }
        // Exception state is taken from TraceCollector before TraceCollector.onFinally runs below.
        // The stats collector's hasError result is then handed on to that same
        // TraceCollector.onFinally call.
        boolean hasException = TraceCollector.hasException();
        String exceptionType = TraceCollector.getExceptionType();

        boolean hasError = UrlStatsCollector.onFinally(code, envId, http.requestURI().getString(),
                hasException, exceptionType);

        // 读取body
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        // Body and business-error parsing run only when a span exists; body reading uses the
        // request's URI encoding as the first charset and UTF-8 as the second.
        if (spanEvent != null) {
            String contentEncoding = http.response.getHeader("Content-Encoding");
            if (UrlStatsConfig.isBodyDetail()) {
                TomcatBodyData.end(http.getURIEncoding(), "UTF-8", contentEncoding);
            }
            // 判断BizError
            if (UrlStatsConfig.getBizCodeLength() > 0) {
                // A biz code length of zero or less disables business-error parsing entirely.
                TomcatBodyData.parseBizError("UTF-8", contentEncoding);
            }
        }
        // The status passed here is the code argument unchanged, which onFinally took from the
        // response.
        TraceCollector.onFinally(status, hasError);

        // 状态机处理
        ProfilerService.getInstance().removeCallstackTag(ClassStackTagType.API);
    }

    // 提取cookie中的值
    private static void renderCookie(HttpProtocol request) {
        // 支持自定义参数抽取
        String[] keys = UrlStatsConfig.getCookieKeys();
        // A null cookie collection tags nothing. For each configured key the cookies are scanned
        // from index 0, so the cost is keys times cookies.
        Cookies cookies = request.getCookies();
        if (cookies != null) {
            for (String key : keys) {
                String str = null;

                int count = cookies.getCookieCount();
                if (count > 0) {
                    ServerCookie cookie;
                    for (int i = 0; i < count; i++) {
                        cookie = cookies.getCookie(i);
                        // Names match case-insensitively and the first match wins, e.g. key sid
                        // matches a cookie named SID; a key with no match adds no tag.
                        if (cookie.getName().equalsIgnoreCase(key)) {
                            str = cookie.getValue().getString();
                            break;
                        }
                    }
                }

                if (str != null) {
                    TraceCollector.addTag(key, str);
                }
            }
        }
    }

}
