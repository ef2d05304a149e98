/*
 * Wraps proceed calls on the okhttp interceptor chain so that one logical HTTP call is recorded
 * once per thread, even when proceed runs nested. onStart raises the AsyncLocal counter and, only
 * for the outermost call, reports the call to HttpClientCollector, opens a TraceCollector span and
 * rebuilds the Request with identity and trace headers. onError reports the thrown exception.
 * onFinally lowers the counter and, when it returns to zero, records the status code and pairs
 * TraceCollector.onStart with onFinally. The ExcludePluginLocal flag suppresses only the
 * HttpClientCollector calls; tracing still runs.
 */
package com.rendarel.apm.plugin.okhttpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            AtomicInteger counter = AsyncLocal.CONTEXT.get();
            // Nesting example: the outer call sets the counter to 1 and is collected. An inner
            // proceed raises it to 2 and returns early. The counter is never removed, so a later
            // call on this thread goes from 0 to 1 and is collected again.
            if (counter != null) {
                int count = counter.addAndGet(1);
                if (count > 1) {
                    return new Object[0];
                }
            } else {
                // First use on this thread creates the counter, and this call counts as the
                // outermost.
                AsyncLocal.CONTEXT.set(new AtomicInteger(1));
            }

            return startCollect(object, args, className, methodName);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

        return new Object[0];
    }

    /**
     * 判断是否来自可观测2.0的埋点
     */
    private Boolean checkFromObsPlugin() {
        //可观测2.0业务场景不上报APM的httpclient信息
        if (Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
            // This branch is reached only when the flag is Boolean.TRUE, so it returns true; a
            // null or false flag gives false.
            return ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get();
        } else {
            return false;
        }
    }

    /**
     * Returns args with args[0] replaced by a rebuilt Request carrying the propagation headers. It
     * returns an empty array when collection is disabled or args[0] is not a Request.
     */
    private Object[] startCollect(Object object, Object[] args, String className, String methodName) {

        if (HttpClientCollector.INSTANCE.isEnable()) {

            if (args[0] != null && args[0] instanceof Request) {
                Request request = (Request) args[0];

                HttpUrl httpUrl = request.url();
                int port = httpUrl.port();

                String host = httpUrl.host();

                String scheme = httpUrl.scheme();

                String hostUri = scheme + "://" + host + ":" + port;

                String requestUri = request.url().toString();
                String httpMethod = request.method();

                if (!checkFromObsPlugin()) {
                    HttpClientCollector.onStart(hostUri, requestUri, httpMethod, HttpClientType.Okhttpclient.name());
                }

                // The builder starts as a copy of the request. addHeader appends values rather
                // than replacing them.
                Request.Builder builder = request.newBuilder();

                builder.addHeader(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
                builder.addHeader(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
                builder.addHeader(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));

                SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                        HttpClientType.Okhttpclient.name(), httpMethod, OtelSpanKind.CLIENT.name());
                if (spanEvent != null) {
                    spanEvent.addTag("url", requestUri);
                    spanEvent.addTag("httpMethod", httpMethod);

                    // The downstream service gets the next span id as its own span id and this
                    // event's id as its source, which links the two spans.
                    String nextSpanId = spanEvent.generateNextSpanId();

                    String traceId = spanEvent.getTraceId();

                    builder.addHeader(Headers.TRACE_ID.getValue(), traceId);
                    builder.addHeader(Headers.SPAN_ID.getValue(), nextSpanId);
                    builder.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
                    // The policy header is sent only when the span carries a sampling policy.
                    if (spanEvent.hasSamplingPolicy()) {
                        builder.addHeader(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
                    }

                    Span otelSpan = spanEvent.getOtelSpan();
                    //otel埋点
                    TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
                    TraceCollector.addOtelAttribute(otelSpan, "http.url", requestUri);
                }

                String gTraceId = TraceCollector.getVirtualTraceId();
                if (!StringUtils.isBlank(gTraceId)) {
                    builder.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);

                }
                String userFlag = TraceCollector.getUserFlag();
                if (!StringUtils.isBlank(userFlag)) {
                    builder.addHeader(Headers.USER_FLAG.getValue(), userFlag);
                }

                List<String> txName = TransactionCollector.getTxName();
                if (txName != null && txName.size() > 0) {
                    // Transaction names are joined with commas, so ["a","b"] becomes "a,b".
                    builder.addHeader(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
                }

                // Writing the rebuilt request back into args is how the added headers reach the
                // returned array.
                args[0] = builder.build();

                return args;
            }
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable exception, String className, String methodName) {
        try {
            // The trace error is recorded whenever collection is enabled. The collector error is
            // skipped for excluded calls.
            if (HttpClientCollector.INSTANCE.isEnable()) {

                TraceCollector.onError(exception);
                if (!checkFromObsPlugin()) {
                    HttpClientCollector.onThrowable(exception);
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        try {
            AtomicInteger counter = AsyncLocal.CONTEXT.get();
            if (counter != null) {
                int count = counter.decrementAndGet();
                // Nested calls end here, leaving the counter above zero. Only the outermost call,
                // whose decrement reaches 0, records the result. If no counter exists, the method
                // goes on to record.
                if (count > 0) {
                    return;
                }

            }
            if (HttpClientCollector.INSTANCE.isEnable()) {

                if (args[0] != null && args[0] instanceof Request) {
                    // envId stays null when there is no Response, for example after an exception,
                    // and is passed as null to onResponseClose.
                    String envId = null;

                    if (result != null && result instanceof Response) {
                        if (args[0] != null && args[0] instanceof Request) {

                            Request request = (Request) args[0];
                            String requestUri = request.url().toString();
                            Response response = (Response) result;
                            envId = response.header(Headers.ENV_ID.getValue());

                            int code = response.code();
                            if (!checkFromObsPlugin()) {
                                HttpClientCollector.onStatusCode(requestUri, code);
                            }
                            TraceCollector.addTag("code", String.valueOf(code));
                            //otel埋点
                            TraceCollector.addOtelAttribute("http.status_code", String.valueOf(code));
                        }

                    }

                    // This runs even without a Response, so every Request-carrying outermost call
                    // pairs its TraceCollector.onStart with onFinally.
                    TraceCollector.onFinally();
                    if (!checkFromObsPlugin()) {
                        HttpClientCollector.onResponseClose(envId);
                    }
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

}
