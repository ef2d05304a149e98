/*
 * Traces outgoing calls made through the console's Netty client. onStart records the call start
 * with HttpClientCollector, opens a client span, and writes identity and trace-propagation headers
 * into the request's header map. onError records a thrown exception. onFinally records the status
 * code, closes the span, and ends the client call with the environment id read back from the
 * response headers. onStart and onFinally apply the same enable and argument check, so they act on
 * the same calls.
 */
package com.rendarel.apm.plugin.console.interceptor;

import com.huawei.console.common.http.client.BaseRequest;
import com.huawei.console.common.http.client.BaseResponse;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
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
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;

public class ConsoleClientInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // Nothing happens when HTTP client collection is off or the first argument is not a
            // BaseRequest; the method returns null on every path.
            if (!HttpClientCollector.INSTANCE.isEnable() || args[0] == null
                    || !(args[0] instanceof BaseRequest)) {
                return null;
            }
            BaseRequest request = (BaseRequest) args[0];
            URI uri = request.getUri();
            String hostUri = uri.getScheme() + "://" + uri.getAuthority();
            String requestUri = hostUri + uri.getPath();
            String httpMethod = request.getMethod();
            HttpClientCollector.onStart(hostUri, requestUri, httpMethod,
                    HttpClientType.Nettyclient.name());
            Map<String, String> headers = request.getHttpHeader();
            // A missing header map is created and set on the request; otherwise the headers
            // written below would not travel with it.
            if (headers == null) {
                headers = new HashMap<String, String>();
                request.setHttpHeader(headers);
            }
            headers.put(Headers.ENV_ID.getValue(),
                    String.valueOf(IdentityConfigManager.getEnvId()));
            headers.put(Headers.DOMAIN_ID.getValue(),
                    String.valueOf(IdentityConfigManager.getDomainId()));
            headers.put(Headers.DOMAIN_TYPE.getValue(),
                    String.valueOf(IdentityConfigManager.getDomainType()));
            setHeaders(className, methodName, requestUri, httpMethod, headers);
        } catch (Exception e) {
            // Failures are logged, not rethrown, so no exception leaves onStart.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return null;
    }

    private void setHeaders(String className, String methodName, String requestUri,
            String httpMethod, Map<String, String> headers) {
        // spanEvent is null when TraceCollector opens no span; the global trace id, user flag and
        // transaction names below are still propagated.
        SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                HttpClientType.Nettyclient.name(), httpMethod,OtelSpanKind.CLIENT.name());
        if (spanEvent != null) {
            spanEvent.addTag("url", requestUri);
            spanEvent.addTag("httpMethod", httpMethod);
            // The downstream side receives a newly generated next span id as SPAN_ID, together
            // with this span's trace id and event id.
            String nextSpanId = spanEvent.generateNextSpanId();
            String traceId = spanEvent.getTraceId();
            headers.put(Headers.TRACE_ID.getValue(), traceId);
            headers.put(Headers.SPAN_ID.getValue(), nextSpanId);
            headers.put(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
            // The policy id header is sent only when the span carries a sampling policy.
            if (spanEvent.hasSamplingPolicy()) {
                headers.put(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
            }

            // otel open trace
            Span otelSpan = spanEvent.getOtelSpan();
            TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
            TraceCollector.addOtelAttribute(otelSpan, "http.url", requestUri);

        }
        String gTraceId = TraceCollector.getVirtualTraceId();
        if (!StringUtils.isBlank(gTraceId)) {
            headers.put(Headers.GTRACE_ID.getValue(), gTraceId);
        }

        String userFlag = TraceCollector.getUserFlag();
        if (!StringUtils.isBlank(userFlag)) {
            headers.put(Headers.USER_FLAG.getValue(), userFlag);
        }

        List<String> txName = TransactionCollector.getTxName();
        if (txName != null && txName.size() > 0) {
            // Transaction names are joined through StringUtils.joinTxList with a comma separator.
            headers.put(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
        }
    }

    public void onError(Object object, Object[] args, Throwable t, String className,
            String methodName) {
        try {
            // Nothing is recorded when collection is disabled; otherwise the throwable goes to
            // both the trace and the HTTP client collector.
            if (!HttpClientCollector.INSTANCE.isEnable()) {
                return;
            }
            TraceCollector.onError(t);
            HttpClientCollector.onThrowable(t);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "ConsoleClientInterceptor onError:", e);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className,
            String methodName) {
        try {
            if (!HttpClientCollector.INSTANCE.isEnable() || args[0] == null
                    || !(args[0] instanceof BaseRequest)) {
                return;
            }
            BaseRequest request = (BaseRequest) args[0];
            String envId = null;
            // Status code handling runs only for a BaseResponse result; otherwise envId stays null
            // and only the closing calls below run.
            if (result != null && result instanceof BaseResponse) {
                BaseResponse response = (BaseResponse) result;
                envId = getEnvId(response);
                URI uri = request.getUri();
                // The URL is rebuilt the same way as in onStart, so the status code is recorded
                // under the same requestUri.
                String hostUri = uri.getScheme() + "://" + uri.getAuthority();
                String requestUri = hostUri + uri.getPath();
                int code = response.getCode();
                HttpClientCollector.onStatusCode(requestUri, code);
                TraceCollector.addTag("code", String.valueOf(code));
                TraceCollector.addOtelAttribute("http.status_code", String.valueOf(code));
            }
            // The span is closed and the client call ended on every call that passed the guard,
            // whether or not a response came back.
            TraceCollector.onFinally();
            HttpClientCollector.onResponseClose(envId);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "ConsoleClientInterceptor onFinally:", e);
        }
    }

    private String getEnvId(BaseResponse response) {
        String envId = null;
        if (response instanceof AttributeAccess) {
            AttributeAccess attro = (AttributeAccess) response;
            // Index 0 of the exposed fields is the httpHeader field listed by ResponseListener; it
            // may hold Spring HttpHeaders or a plain Map.
            Object headerObj = attro.getLopsFileds()[0];
            if (headerObj != null) {
                if ("org.springframework.http.HttpHeaders".equals(headerObj.getClass().getName())) {
                    HttpHeaders headers = (HttpHeaders) headerObj;
                    List<String> valueList = headers.get(Headers.ENV_ID.getValue());
                    if (valueList != null && valueList.size() > 0) {
                        // HttpHeaders can hold several values per name and the last one wins, so
                        // ["e1","e2"] yields "e2".
                        envId = valueList.get(valueList.size() - 1);
                    }
                } else if (headerObj instanceof Map) {
                    Map<String, String> headers = (Map<String, String>) headerObj;
                    if (headers != null)
                        envId = headers.get(Headers.ENV_ID.getValue());
                }
            }
        }
        return envId;
    }
    
}
