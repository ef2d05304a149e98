/*
 * Opens tracing and stats for an outgoing async HTTP request. onStart reads the request and the
 * route held in the handler's fields and builds the URI and the method. It starts stats through
 * the Elasticsearch collector when the call is inside an Elasticsearch client request, or through
 * the HTTP client collector otherwise, and then starts a client span. It stores the attachment map
 * on the handler, where the response, failure and cancel hooks find it and close it. onFinally
 * only ends the thread's span context, and the thread-local flag tells it whether onStart started
 * one.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.HttpAsyncClientUtils;
import com.rendarel.apm.plugin.httpasyncclient.PoolInfoUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;

import io.opentelemetry.api.trace.Span;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.routing.HttpRoute;

public class RequestConnectionInterceptor implements Interceptor {
	
	private static final String HTTP_METHOD = "httpMethod";

	/**
	 * Whether onStart put a span on this thread, so that onFinally takes off only that one.
	 */
	private final ThreadLocal<Boolean> spanStarted = new ThreadLocal<Boolean>();

	@Override
	@SuppressWarnings("unchecked")
	public Object[] onStart(Object invokeObj, Object[] argumentArray, String className, String methodName) {
		try{
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return new Object[0];
			}
			
			AttributeAccess access = (AttributeAccess) invokeObj;
			// The first two fields are AtomicReferences holding the wrapped request and the route.
			// Both must already be set; otherwise the dereferences below throw, the exception is
			// caught and logged, and no stats start.
			AtomicReference<HttpRequestWrapper> request = (AtomicReference<HttpRequestWrapper>) access.getLopsFileds()[0];
			AtomicReference<HttpRoute> route = (AtomicReference<HttpRoute>) access.getLopsFileds()[1];
			
			HttpRoute httpRoute = route.get();
			HttpRequestWrapper hrWrapper = request.get();
			HttpHost httpHost = httpRoute.getTargetHost();
			
			HttpRequest httpRequest = hrWrapper.getOriginal();
			RequestLine line = httpRequest.getRequestLine();
			
			String httpTarget = httpHost.toURI();
			String requestUri = line.getUri();
			// relative request URI: prefix it with the target host
			if(requestUri.startsWith("/")){
				requestUri = httpHost + requestUri;
			}
			String httpMethod = line.getMethod();
			Map<String, Object> attachments; 
			// Only the HTTP branch returns early on an empty map; the Elasticsearch map is used as
			// returned.
			if(HttpAsyncClientUtils.isInEsBeforeCall(invokeObj)) {
				String nodes = EsUtils.getOrderedEsNodes(HttpAsyncClientUtils.getEsClusterNodes(invokeObj));
				attachments = EsRestClientCollector.httpclientOnStartAsync(httpHost, requestUri, httpMethod, nodes, HttpClientType.Httpasyncclient4.name());
			} else {
				attachments = HttpClientCollector.onStartAsync(httpTarget, requestUri, httpMethod, HttpClientType.Httpasyncclient4.name());
 				if (attachments.isEmpty()) {
 					return new Object[0];
 				}
			}
			
			SpanEvent spanEvent = TraceCollector.onStart(className, methodName, HttpClientType.Httpasyncclient4.name(), httpMethod, OtelSpanKind.CLIENT.name());
			// Set even when false, so onFinally on this thread reads this call's value; onFinally
			// then removes it.
			spanStarted.set(spanEvent != null);
			
			// The response hook reads "url" back from the map for the status-code stats.
			attachments.put("url", requestUri);
			if (spanEvent != null) {
				// "spanevent" is the key under which the response, failure and cancel hooks look
				// up this span to finish it.
				attachments.put("spanevent", spanEvent);
				spanEvent.addTag("url", requestUri);
				spanEvent.addTag(HTTP_METHOD, httpMethod);
				if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
					PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, invokeObj, true);
				}
				
				Span span = spanEvent.getOtelSpan();
		        TraceCollector.addOtelAttribute(span, "http.method", httpMethod);
		        TraceCollector.addOtelAttribute(span, "http.url", requestUri);
			}

			// Only handlers that implement TransformAccess carry the map; for any other handler
			// the later hooks find no map and return early.
			if (invokeObj instanceof TransformAccess) {
				((TransformAccess) invokeObj).setLopsAttribute(attachments);
			}
		}catch(Exception e){
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object invokeObj, Object[] argumentArray, Throwable t, String className, String methodName) {
		return;
	}

	@Override
	public void onFinally(Object invokeObj, Object[] argumentArray, Object returnObj, String className, String methodName) {
		try{
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			
			// The span stays open; the response, failure or cancel hook finishes it.
			if (Boolean.TRUE.equals(spanStarted.get())) {
				TraceCollector.onFinally(false);
			}
			// Removed on every path past the enable check, so the next call on this thread starts
			// with no flag.
			spanStarted.remove();
		}catch(Exception e){
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
