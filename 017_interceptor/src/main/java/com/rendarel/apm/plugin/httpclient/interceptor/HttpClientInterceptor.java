/*
 * Instruments an Apache HttpClient 4 execution through three hooks: onStart, onError and
 * onFinally. onStart requires an HttpHost in args[0] and an HttpRequest in args[1]. It reports the
 * call to HttpClientCollector and writes identity and trace headers onto the request. onError
 * records the thrown exception. onFinally records the status code and an optional response body,
 * ends the span and reports the close. Each hook returns early when the collector is disabled,
 * consults checkUrlCollectStats, and logs rather than rethrows its own exceptions. When
 * ExcludePluginLocal's flag holds TRUE, only the collector calls are skipped.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class HttpClientInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if(!HttpClientCollector.INSTANCE.isEnable()) {
				return new Object[0];
			}
			// Both a host and a request must be present; unlike the client 5 hook, no host is
			// derived from the request.
			if (args[0] != null && args[0] instanceof HttpHost) {
				if (args[1] != null && args[1] instanceof HttpRequest) {
					String hostUri = ((HttpHost) args[0]).toURI();
					HttpRequest httpRequest = (HttpRequest) args[1];
					// The request-line URI is used as is, so it may carry a query string or be
					// absolute, depending on how the request was built.
					String requestUri = httpRequest.getRequestLine().getUri();
					// Only HttpUriRequest exposes getMethod here; other request types are reported
					// with this fallback string.
					String httpMethod = "unkown";
					if (args[1] instanceof HttpUriRequest) {
						httpMethod = ((HttpUriRequest) args[1]).getMethod();
					}
					if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
						HttpClientCollector.onStart(hostUri, requestUri, httpMethod, HttpClientType.Httpclient4.name());
					}
					// When checkUrlCollectStats is false, no identity or trace headers are
					// written.
					if(!HttpClientCollector.checkUrlCollectStats()){
						return new Object[0];
					}

					// Remove-then-add guarantees a single ENV_ID header per request; both domain
					// headers below are handled the same way.
					Header[] envIdheaders = httpRequest.getHeaders(Headers.ENV_ID.getValue());
					if (envIdheaders != null && envIdheaders.length > 0) {
						httpRequest.removeHeaders(Headers.ENV_ID.getValue());
					}
					httpRequest.addHeader(Headers.ENV_ID.getValue(),
							String.valueOf(IdentityConfigManager.getEnvId()));

					Header[] domainIdheaders = httpRequest
							.getHeaders(Headers.DOMAIN_ID.getValue());
					if (domainIdheaders != null && domainIdheaders.length > 0) {
						httpRequest.removeHeaders(Headers.DOMAIN_ID.getValue());
					}
					httpRequest.addHeader(Headers.DOMAIN_ID.getValue(),
							String.valueOf(IdentityConfigManager.getDomainId()));
					Header[] domainTypeheaders = httpRequest
							.getHeaders(Headers.DOMAIN_TYPE.getValue());
					if (domainTypeheaders != null && domainTypeheaders.length > 0) {
						httpRequest.removeHeaders(Headers.DOMAIN_TYPE.getValue());
					}
					httpRequest.addHeader(Headers.DOMAIN_TYPE.getValue(),
							String.valueOf(IdentityConfigManager.getDomainType()));
					setHeaders(className, methodName, requestUri, httpMethod, httpRequest);
				}
			}
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
		return new Object[0];
	}

	/**
	 * Opens a CLIENT span and writes the downstream propagation headers: the trace id, a newly
	 * generated child span id, the event id, a policy id only under a sampling policy, and any
	 * OpenTelemetry-injected entries.
	 */
	private void setHeaders(String className, String methodName,
			String requestUri, String httpMethod, HttpRequest httpRequest) {
		// trace
		SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                HttpClientType.Httpclient4.name(), httpMethod, OtelSpanKind.CLIENT.name());
		// Every header added below is first removed, so a reused request carries one trace context.
		for (Headers header : new Headers[] {Headers.TRACE_ID, Headers.SPAN_ID, Headers.SOURCE_EVENT_ID,
				Headers.POLICY_ID, Headers.OTEL_HEADER, Headers.GTRACE_ID, Headers.USER_FLAG, Headers.TXNANE_ID}) {
			httpRequest.removeHeaders(header.getValue());
		}
		if (spanEvent != null) {
			collectRequestBody(httpRequest);
			// Both the url tag and the http.url attribute use the request-line URI, so they match
			// what collector reporting saw.
			spanEvent.addTag("url", requestUri);
			spanEvent.addTag("httpMethod", httpMethod);
			Span otelSpan = spanEvent.getOtelSpan();
			TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
			TraceCollector.addOtelAttribute(otelSpan, "http.url", requestUri);
			String nextSpanId = spanEvent.generateNextSpanId();
			String traceId = spanEvent.getTraceId();
			httpRequest.addHeader(Headers.TRACE_ID.getValue(), traceId);
			httpRequest.addHeader(Headers.SPAN_ID.getValue(), nextSpanId);
			httpRequest.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
			if(spanEvent.hasSamplingPolicy()){
				httpRequest.addHeader(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
			}
			// The injector fills a fresh map whose entries become request headers; an empty map
			// adds nothing.
			Map<String, String> headers = new HashMap<>();
			TraceCollector.injectHeader(headers, spanEvent.getOtelSpan());
			if(!headers.isEmpty()){
				headers.forEach((k, v) -> httpRequest.addHeader(k, v));
			}
		}

		// These are sent even when no span was created.
		String gTraceId = TraceCollector.getVirtualTraceId();
		if (!StringUtils.isBlank(gTraceId)) {
			httpRequest.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
		}
		String userFlag = TraceCollector.getUserFlag();
		if (!StringUtils.isBlank(userFlag)) {
			httpRequest.addHeader(Headers.USER_FLAG.getValue(), userFlag);
		}
		List<String> txName = TransactionCollector.getTxName();
		if (txName != null && txName.size() > 0) {
			// Transaction names are joined with "," into one header value, and only when the list
			// is non-empty.
			httpRequest.addHeader(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
		}
	}

	/**
	 * Captures the request body, truncated to the configured length, only for entity-enclosing
	 * requests and only when collection is enabled. Streaming entities are skipped because reading
	 * them would consume content the client must still send. A null entity lands in the empty
	 * catch, and no tag is added.
	 */
	private void collectRequestBody(HttpRequest httpRequest) {
		try {
			if (httpRequest instanceof HttpEntityEnclosingRequestBase && AgentConfigManager.isCollectHttpClientBody()) {
				HttpEntity httpEntity = ((HttpEntityEnclosingRequestBase) httpRequest).getEntity();
				if (!httpEntity.isStreaming()) {
					TraceCollector.addTag("requestBody", EntityUtils.toString(httpEntity), AgentConfigManager.getCollectBodyLength());
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Records the exception on the current trace; collector reporting additionally depends on the
	 * exclusion flag.
	 */
	@Override
	public void onError(Object object, Object[] args, Throwable e,
			String className, String methodName) {
		try {
			if(!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			if (HttpClientCollector.checkUrlCollectStats()) {
				// trace
				TraceCollector.onError(e);
				if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
					HttpClientCollector.onThrowable(e);
				}
			}
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className,
			String methodName) {
		try {
			if(!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			if(HttpClientCollector.checkUrlCollectStats()){
				// The same argument check as onStart, so span closing only happens for calls
				// onStart could have instrumented.
				if(args[0] != null && args[0] instanceof HttpHost
						&& args[1] != null && args[1] instanceof HttpRequest){
					String envId = null;
					// A missing or non-HttpResponse result skips status and body handling but
					// still ends the span below.
					if (result != null && result instanceof HttpResponse) {
						HttpResponse httpResponse = (HttpResponse) result;
						collectResponseBody(httpResponse);
						StatusLine st = httpResponse.getStatusLine();
						Header[] httpResponseheaders = httpResponse
								.getHeaders(Headers.ENV_ID.getValue());
						// The first ENV_ID response header value, or null when there is none, is
						// passed to onResponseClose.
						if (httpResponseheaders.length > 0) {
							envId = httpResponseheaders[0].getValue();
						}
						// Without a status line, no code is recorded, and the span still finishes.
						if (st != null) {
							int code = st.getStatusCode();
							if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
								HttpClientCollector.onStatusCode(((HttpRequest) args[1])
										.getRequestLine().getUri(), code);
							}
							// trace添加返回状态码
							TraceCollector.addTag("code", String.valueOf(code));
							TraceCollector.addOtelAttribute("http.status_code", String.valueOf(code));
						}
					}
					// The span is ended whether or not a response was obtained.
					TraceCollector.onFinally();
					if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
						HttpClientCollector.onResponseClose(envId);
					}
				}
			}

		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
	}

	/**
	 * Copies a non-streaming response body into a truncated tag. For a streaming entity that
	 * implements TransformAccess, the body is not read; the current span's requestBody tag is
	 * handed to setLopsAttribute instead. Every failure is swallowed so the response is returned
	 * unchanged.
	 */
	private void collectResponseBody(HttpResponse result) {
		try {
			if (AgentConfigManager.isCollectHttpClientBody()) {
				HttpEntity httpEntity = result.getEntity();
				if(httpEntity != null && !httpEntity.isStreaming()){
					TraceCollector.addTag("responseBody", EntityUtils.toString(httpEntity), AgentConfigManager.getCollectBodyLength());
				}else if (httpEntity instanceof TransformAccess){
					// trace
					SpanEvent spanEvent = TraceCollector.getSpanEvent();
					if (spanEvent != null) {
						String requestBody = spanEvent.getTags().get("requestBody");
						if (requestBody != null) {
							((TransformAccess) httpEntity).setLopsAttribute(requestBody);
						}
					}
				}
			}
		}catch (Exception ignored){}
	}
}
