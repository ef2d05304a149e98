/*
 * Instruments an OkHttp call whose first argument is a Request, using the shared counter in
 * AsyncLocal.CONTEXT so that only the outermost of nested calls does the work. On start, that call
 * reports to HttpClientCollector, opens a client span and rebuilds the request with identity,
 * trace, policy, user-flag and transaction headers. onError records a failure only at depth one or
 * with no counter. onFinally decrements the counter and at zero records the status code and closes
 * the span. When ExcludePluginLocal's flag is set, HttpClientCollector reports are skipped but
 * span work still runs.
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
	public OkHttpClientInterceptor() {
	}

	public Object[] onStart(Object target, Object[] args,
			String className, String methodName) {
		try {
			// Nesting counter shared by onStart and onFinally; it counts active starts so that
			// headers and spans are added once per outermost call.
			AtomicInteger atomicInteger = AsyncLocal.CONTEXT.get();
			if (atomicInteger != null) {
				// Example: the first call leaves 1, and a nested call raises it to 2 and returns
				// an empty array instead of rewritten arguments. A counter already back at 0
				// becomes 1 and collects again.
				int count = atomicInteger.addAndGet(1);
				if (count > 1) {
					return new Object[]{};
				}
			} else {
				// First call on this context creates the counter at 1; onFinally brings it back to
				// 0.
				AsyncLocal.CONTEXT.set(new AtomicInteger(1));
			}
			return startCollect(target, args, className, methodName);
		} catch (Exception e) {
			// Any failure, including an empty args array, is logged and swallowed, giving an empty
			// array so the instrumented call is not disturbed.
			LogFactory.getLogger().log(Level.SEVERE, "", e);
			return new Object[]{};
		}
	}

	/**
	 * Yields true only for Boolean.TRUE; a null or false flag gives false.
	 */
	private Boolean checkFromObsPlugin() {
		if (Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())) {
			return ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get();
		}
		return false;
	}

	private Object[] startCollect(Object target, Object[] args,
			String className, String methodName) {
		if (HttpClientCollector.INSTANCE.isEnable() && args[0] != null
				&& args[0] instanceof Request) {
			Request request = (Request) args[0];
			HttpUrl uri = request.url();
			int port = uri.port();
			String host = uri.host();
			String scheme = uri.scheme();
			String hostUri = scheme + "://" + host + ":" + port;
			String spanUri = request.url().toString();
			String httpMethod = request.method();

			//obspro区分okhttp3重复埋点
				if (!checkFromObsPlugin()) {
					HttpClientCollector.onStart(hostUri, spanUri, httpMethod, HttpClientType.Okhttpclient.name());
				}
			// HttpClientCollector.onStart has already run, so a URL excluded here still counts as
			// started but gets no headers or span.
			if (!HttpClientCollector.checkUrlCollectStats()) {
				return new Object[]{};
			}
			
			// Request is immutable, so headers go on a copy; addHeader appends and keeps any
			// existing value of the same name.
			Request.Builder builder = request.newBuilder();
			builder.addHeader(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
			builder.addHeader(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
			builder.addHeader(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));
			
			SpanEvent spanEvent = TraceCollector.onStart(className, methodName,
					HttpClientType.Okhttpclient.name(), httpMethod, OtelSpanKind.CLIENT.name());
			if (spanEvent != null) {
				spanEvent.addTag("url", spanUri);
				spanEvent.addTag("httpMethod", httpMethod);
				// The newly generated span id is what the callee receives in the SPAN_ID header.
				String spanId = spanEvent.generateNextSpanId();
				String traceId = spanEvent.getTraceId();
				builder.addHeader(Headers.TRACE_ID.getValue(), traceId);
				builder.addHeader(Headers.SPAN_ID.getValue(), spanId);
				builder.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
				if (spanEvent.hasSamplingPolicy()) {
					builder.addHeader(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
				}

				Span otelSpan = spanEvent.getOtelSpan();
				TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
				TraceCollector.addOtelAttribute(otelSpan, "http.url", spanUri);
			}
			String gTraceId = TraceCollector.getVirtualTraceId();
			if (!StringUtils.isBlank(gTraceId)) {
				builder.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
			}
			String userFlag = TraceCollector.getUserFlag();
			if (!StringUtils.isBlank(userFlag)) {
				builder.addHeader(Headers.USER_FLAG.getValue(), userFlag);
			}
			List<String> txList = TransactionCollector.getTxName();
			if (txList != null && txList.size() > 0) {
				builder.addHeader(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txList));
			}
			// The rebuilt request replaces args[0] in the same array, which is returned.
			args[0] = builder.build();
			return args;
		} else {
			return new Object[]{};
		}
	}

	public void onError(Object target, Object[] args, Throwable t,
			String className, String methodName) {
		try {
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			// A failure passes through every nested proceed; only the outermost one records it.
			AtomicInteger depth = AsyncLocal.CONTEXT.get();
			// Example: at depth 2 the error is skipped, and the depth-1 call records it.
			if (HttpClientCollector.checkUrlCollectStats() && (depth == null || depth.get() <= 1)) {
				TraceCollector.onError(t);
				//obspro区分okhttp3重复埋点
					if (!checkFromObsPlugin()) {
						HttpClientCollector.onThrowable(t);
					}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

	public void onFinally(Object target, Object[] args, Object result,
			String className, String methodName) {
		try {
			AtomicInteger atomicInteger = AsyncLocal.CONTEXT.get();
			if (atomicInteger != null) {
				// Example: 2 becomes 1 and returns; 1 becomes 0 and the outermost call records the
				// result.
				int count = atomicInteger.decrementAndGet();
				if (count > 0) {
					return;
				}
			}
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}

			if (HttpClientCollector.checkUrlCollectStats()) {
				String traceKey = null;
				// TraceCollector.onFinally runs for any Request argument, even when result is null
				// or not a Response, so the span opened in onStart is closed.
				if (args[0] != null && args[0] instanceof Request) {
					if (result != null && result instanceof Response && args[0] != null && args[0] instanceof Request) {

						Request request = (Request) args[0];

						String requestUrl = request.url().toString();
						Response response = (Response) result;
						// Stays null when there is no Response or the header is absent, and that
						// null is passed to onResponseClose.
						traceKey = response.header(Headers.ENV_ID.getValue());
						//obspro区分okhttp3重复埋点
						int retCode = response.code();

							if (!checkFromObsPlugin()) {
								HttpClientCollector.onStatusCode(requestUrl, retCode);
							}
						// The code is stored as text, for example "200", both as a tag and as an
						// OpenTelemetry attribute.
						TraceCollector.addTag("code", String.valueOf(retCode));
						TraceCollector.addOtelAttribute("http.status_code", String.valueOf(retCode));
					}
					TraceCollector.onFinally();
					//obspro区分okhttp3重复埋点
						if (!checkFromObsPlugin()) {
							HttpClientCollector.onResponseClose(traceKey);
						}
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
