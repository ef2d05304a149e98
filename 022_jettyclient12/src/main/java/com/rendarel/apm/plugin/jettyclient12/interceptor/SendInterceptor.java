/*
 * Starts tracing when a Jetty HttpRequest is sent. It builds the destination URI, asks the
 * collector whether to track it, opens a client span, creates an async context map, stores it on
 * the request with setLopsAttribute and writes propagation headers onto the request. The context's
 * "url" and "spanevent" entries are what the two completion interceptors later read, report and
 * clear. onError and onFinally do nothing, so all state travels on the request object.
 */
package com.rendarel.apm.plugin.jettyclient12.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.jettyclient12.JettyClientUtils;

import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.transport.HttpRequest;
import org.eclipse.jetty.http.HttpField;

/**
 * 向请求发送消息异步方法埋点
 */
public class SendInterceptor implements Interceptor
{

	@SuppressWarnings("rawtypes")
	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName)
	{
		try
		{
			// Returning early while collection is disabled means no context is stored and no
			// headers are added.
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return new Object[0];
			}
			if (object instanceof HttpRequest)
			{
				LogFactory.getLogger().log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==" + "SendInterceptor onStart" + "==className: " + className + ",methodName:" + methodName);
				HttpRequest request = (HttpRequest) object;
				if (request instanceof TransformAccess)
				{
					String scheme = request.getScheme();
					String host = request.getHost();
					int port = request.getPort();
					String path = request.getPath();
					String httpMethod = JettyClientUtils.getMethod(request);
					String hostUri = scheme + "://" + host + ":" + port;// 目的地址
					String requestUri = hostUri + path; // 目的全路径
					String targetUrl = HttpClientCollector.getTargetUrl(requestUri);
					LogFactory.getLogger().log(JettyClientUtils.LOG_LEVEL, Thread.currentThread().getName() + "==" + "SendInterceptor targetUrl==" + targetUrl);
					// A null target means the collector declines this URL: no span, no context and
					// no headers, and both completion interceptors then return early because the
					// attribute is null.
					if (targetUrl == null) {
						return new Object[0];
					}
					SpanEvent spanEvent = TraceCollector.onStart(className, methodName, HttpClientType.JettyClient.name(), httpMethod, OtelSpanKind.CLIENT.name());
					// Called right after the span opens. The span itself stays in the context and
					// is finished later by a completion interceptor through onFinallySpanEvent.
					TraceCollector.onFinally(false);
					Map<String, Object> context = HttpClientCollector.onStartAsync(hostUri, targetUrl, httpMethod, HttpClientType.JettyClient.name());
					// Read back by ResponseCompleteInterceptor for status code reporting.
					context.put("url", requestUri);
					if (spanEvent != null)
					{
						spanEvent.addTag("url", requestUri);
						spanEvent.addTag("httpMethod", httpMethod);
						// Stored only when a span exists, so the completion interceptors see a
						// null spanEvent otherwise and skip span work.
						context.put("spanevent", spanEvent);
					}
					((TransformAccess) request).setLopsAttribute(context);
					// This runs even when spanEvent is null, in which case only the identity and
					// context headers are written.
					setHeaders(request, spanEvent);// 将跟踪标识写入http头信息
					// add otel attribute
					if (spanEvent != null)
					{
						Span otelSpan = spanEvent.getOtelSpan();
						TraceCollector.addOtelAttribute(otelSpan, "http.method", httpMethod);
						TraceCollector.addOtelAttribute(otelSpan, "http.url", requestUri);
					}
				}
			}
		}
		catch (Exception e)
		{
			LogFactory.getLogger().log(JettyClientUtils.LOG_LEVEL, "", e);
		}
		// Every path returns an empty array, so nothing is handed on to the other callbacks.
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName)
	{

	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName)
	{

	}

	/**
	 * 将跟踪标识写入http头信息
	 */
	@SuppressWarnings("rawtypes")
	private void setHeaders(HttpRequest request, SpanEvent spanEvent)
	{
		// These three identity headers are added on every call, whether or not a span exists.
		request.addHeader(new HttpField(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId())));
		request.addHeader(new HttpField(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId())));
		request.addHeader(new HttpField(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType())));

		if (spanEvent != null)
		{
			// A new span id is generated for the outgoing call and sent together with the current
			// trace id and event id.
			String nextSpanId = spanEvent.generateNextSpanId();
			String traceId = spanEvent.getTraceId();
			request.addHeader(new HttpField(Headers.TRACE_ID.getValue(), traceId));
			request.addHeader(new HttpField(Headers.SPAN_ID.getValue(), nextSpanId));
			request.addHeader(new HttpField(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId()));
			// The policy header is sent only when the span has a sampling policy.
			if (spanEvent.hasSamplingPolicy())
			{
				request.addHeader(new HttpField(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId()));
			}
		}
		// The virtual trace id and the user flag are each sent only when StringUtils.isBlank
		// reports them as not blank.
		String gTraceId = TraceCollector.getVirtualTraceId();
		if (!StringUtils.isBlank(gTraceId))
		{
			request.addHeader(new HttpField(Headers.GTRACE_ID.getValue(), gTraceId));
		}
		String userFlag = TraceCollector.getUserFlag();
		if (!StringUtils.isBlank(userFlag))
		{
			request.addHeader(new HttpField(Headers.USER_FLAG.getValue(), userFlag));
		}
		List<String> txName = TransactionCollector.getTxName();
		// The transaction names are joined by joinTxList with "," as the separator into one
		// header, and the header is skipped when the list is null or empty.
		if (txName != null && txName.size() > 0)
		{
			request.addHeader(new HttpField(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName)));//TxName
		}
	}

}
