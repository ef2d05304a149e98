/*
 * Instruments an Apache HttpClient 5 classic request execution through three hooks that share no
 * fields: onStart, onError and onFinally. onStart takes the target host from args[0] and the
 * request from args[1], reports the call to HttpClientCollector, and writes identity and trace
 * headers onto the outgoing request. onError records the thrown exception on the trace. onFinally
 * records the status code and an optional response body, then ends the trace span and reports the
 * close. Each hook returns early when the collector is disabled, consults checkUrlCollectStats,
 * and logs its own exceptions instead of rethrowing them.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.routing.RoutingSupport;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HttpClient5Interceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			// With the collector disabled the request passes through untouched: nothing is
			// reported and no headers are added.
			if(!HttpClientCollector.INSTANCE.isEnable()) {
				return new Object[0];
			}
			// Only a ClassicHttpRequest in args[1] is instrumented; any other argument shape falls
			// through to the empty return.
			if (args[1] != null && args[1] instanceof ClassicHttpRequest) {
				HttpHost httpHost;
				if(args[0] != null && args[0] instanceof HttpHost){
					httpHost = (HttpHost) args[0];
				}else {
					// When no HttpHost is passed explicitly, the host is derived from the request
					// itself, so calls made with a null target are still attributed to a host.
					httpHost = RoutingSupport.determineHost((ClassicHttpRequest) args[1]);
				}
				String hostUri;
				// A host that cannot be determined is reported as the literal "unknown" rather
				// than failing the call.
				if (httpHost == null){
					hostUri = "unknown";
				}else {
					hostUri = httpHost.toURI();
				}
				ClassicHttpRequest httpRequest = (ClassicHttpRequest) args[1];
				String requestUri = httpRequest.getUri().getRawPath();
				String httpMethod = "unknown";
				if(httpRequest.getMethod() != null){
					httpMethod = httpRequest.getMethod();
				}
				// The flag suppresses only collector reporting; header injection and tracing below
				// still run.
				if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
					HttpClientCollector.onStart(hostUri, requestUri, httpMethod, HttpClientType.HttpClient5.name());
				}
				// When checkUrlCollectStats is false, the identity and trace headers are never
				// added.
				if(!HttpClientCollector.checkUrlCollectStats()){
					return new Object[0];
				}

				// Removing before adding leaves exactly one ENV_ID header, even when the caller or
				// an earlier attempt already set it; the two domain headers below follow the same
				// pattern.
				Header[] envIdheaders = httpRequest.getHeaders(Headers.ENV_ID.getValue());
				if (envIdheaders != null && envIdheaders.length > 0) {
					httpRequest.removeHeaders(Headers.ENV_ID.getValue());
				}
				httpRequest.addHeader(Headers.ENV_ID.getValue(),
						String.valueOf(IdentityConfigManager.getEnvId()));

				Header[] domainIdheaders = httpRequest.getHeaders(Headers.DOMAIN_ID.getValue());
				if (domainIdheaders != null && domainIdheaders.length > 0) {
					httpRequest.removeHeaders(Headers.DOMAIN_ID.getValue());
				}
				httpRequest.addHeader(Headers.DOMAIN_ID.getValue(),
						String.valueOf(IdentityConfigManager.getDomainId()));
				Header[] domainTypeheaders = httpRequest.getHeaders(Headers.DOMAIN_TYPE.getValue());
				if (domainTypeheaders != null && domainTypeheaders.length > 0) {
					httpRequest.removeHeaders(Headers.DOMAIN_TYPE.getValue());
				}
				httpRequest.addHeader(Headers.DOMAIN_TYPE.getValue(),
						String.valueOf(IdentityConfigManager.getDomainType()));
				setHeaders(className, methodName, requestUri, httpMethod, httpRequest);
			}
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
		return new Object[0];
	}

	/**
	 * Opens a CLIENT span and writes the propagation headers the downstream service reads: the
	 * trace id, a freshly generated child span id (not the current span's id), the event id, a
	 * policy id only under a sampling policy, and whatever the OpenTelemetry injector supplies.
	 */
	private void setHeaders(String className, String methodName,
			String requestUri, String httpMethod, HttpRequest httpRequest)
			throws URISyntaxException {
		// trace
		SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
                HttpClientType.HttpClient5.name(), httpMethod, "CLIENT");
		// Every header added below is first removed, so a reused request carries one trace context.
		for (Headers header : new Headers[] {Headers.TRACE_ID, Headers.SPAN_ID, Headers.SOURCE_EVENT_ID,
				Headers.POLICY_ID, Headers.OTEL_HEADER, Headers.GTRACE_ID, Headers.USER_FLAG, Headers.TXNANE_ID}) {
			httpRequest.removeHeaders(header.getValue());
		}
		if (spanEvent != null) {
			collectRequestBody(httpRequest);
			// The url tag uses the request URI as sent (path plus query), while http.url below
			// uses the full URI string.
			spanEvent.addTag("url", httpRequest.getRequestUri());
			spanEvent.addTag("httpMethod", httpMethod);
			TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(), "http.method", httpMethod);
			TraceCollector.addOtelAttribute(spanEvent.getOtelSpan(), "http.url", httpRequest.getUri().toString());
			String nextSpanId = spanEvent.generateNextSpanId();
			String traceId = spanEvent.getTraceId();
			httpRequest.addHeader(Headers.TRACE_ID.getValue(), traceId);
			httpRequest.addHeader(Headers.SPAN_ID.getValue(), nextSpanId);
			httpRequest.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
			if(spanEvent.hasSamplingPolicy()){
				httpRequest.addHeader(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
			}
			// The injector fills a fresh map, and each entry becomes a request header; an empty
			// map adds nothing.
			Map<String, String> headers = new HashMap<>();
			TraceCollector.injectHeader(headers, spanEvent.getOtelSpan());
			if(!headers.isEmpty()){
				headers.forEach((k, v) -> httpRequest.addHeader(k, v));
			}

		}

		// These are added outside the span check, so they are sent even when no span was created.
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
			// Transaction names are joined with "," into a single header value, and only when at
			// least one name is present.
			httpRequest.addHeader(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
		}
	}

	/**
	 * Captures the request body as a span tag, cut to the configured length, only when body
	 * collection is enabled. Streaming entities are skipped because reading them would consume
	 * content the client still has to send. A request without an entity ends in the empty catch
	 * with no tag.
	 */
	private void collectRequestBody(HttpRequest httpRequest) {
		try {
			if (httpRequest instanceof ClassicHttpRequest && AgentConfigManager.isCollectHttpClientBody()) {
				HttpEntity httpEntity = ((ClassicHttpRequest) httpRequest).getEntity();
				if (!httpEntity.isStreaming()) {
					TraceCollector.addTag("requestBody", EntityUtils.toString(httpEntity), AgentConfigManager.getCollectBodyLength());
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Marks the current trace as failed; collector reporting is skipped when the exclusion flag is
	 * TRUE.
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
				if(args[1] != null && args[1] instanceof ClassicHttpRequest){
					String envId = null;
					// A null or non-ClassicHttpResponse result, as after an exception, skips
					// status and body capture but still ends the span below.
					if (result != null && result instanceof ClassicHttpResponse) {
						ClassicHttpResponse httpResponse = (ClassicHttpResponse) result;
							collectResponseBody(httpResponse);
						// The first ENV_ID response header, or null when absent, is handed to
						// onResponseClose.
						Header[] httpResponseheaders = httpResponse.getHeaders(Headers.ENV_ID.getValue());
						if (httpResponseheaders.length > 0) {
							envId = httpResponseheaders[0].getValue();
						}
						int code = httpResponse.getCode();
						if (!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
							// The status is keyed by the same raw path that onStart derived from
							// the request.
							HttpClientCollector.onStatusCode(((ClassicHttpRequest) args[1]).getUri().getRawPath(), code);
						}
						// trace添加返回状态码
						TraceCollector.addTag("code", String.valueOf(code));
						TraceCollector.addOtelAttribute("http.status_code", String.valueOf(code));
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
	 * implements TransformAccess, the body is not read; instead the current span's requestBody tag
	 * is passed to setLopsAttribute. Every failure is swallowed so the response reaches the caller
	 * unchanged.
	 */
	private void collectResponseBody(ClassicHttpResponse result) {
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
