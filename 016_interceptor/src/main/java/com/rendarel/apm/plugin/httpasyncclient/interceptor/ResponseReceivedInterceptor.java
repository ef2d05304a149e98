/*
 * Closes out an async request when its response arrives, and records the error when the hooked
 * method throws. onFinally reads the status code and the first env-id header from the response,
 * tags and finishes the span kept in the handler's attachment map, then closes the stats and
 * records the status code through the Elasticsearch or HTTP client collector. onError reports the
 * throwable to the current trace and to the matching collector, and leaves the map in place. The
 * map is cleared only after the status code is recorded.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.PoolInfoUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ResponseReceivedInterceptor implements Interceptor {
	
	/**
	 * Status codes of 400 and above mark the span as an error; for example, 404 does and 302 does
	 * not.
	 */
	private static final int EXPECTED_ERROR_CODE = 400;

	@Override
	public Object[] onStart(Object invokeObj, Object[] argumentArray, String className, String methodName) {
		return new Object[0];
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onError(Object invokeObj, Object[] argumentArray, Throwable t, String className, String methodName) {
		try{
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			
			// The throwable goes to the current trace before the map check, so it is recorded even
			// for calls that have no attachments.
			TraceCollector.onError(t);
			TransformAccess access = (TransformAccess) invokeObj;
			Map<String, Object> attachments = (Map<String, Object>) access.getLopsAttribute();
			if (attachments == null || attachments.isEmpty()) {
				return;
			}
			Boolean isInEsRequest = (Boolean) attachments.get("isInEs");
			SpanEvent spanEvent = (SpanEvent) attachments.get("spanevent");
			String traceId = spanEvent == null ? null : spanEvent.getTraceId();
			if(isInEsRequest!=null && isInEsRequest) {
				EsRestClientCollector.httpclientOnError(attachments, traceId);
			} else {
				HttpClientCollector.onThrowableAsync(t, attachments, traceId);
			}
		}catch(Exception e){
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onFinally(Object invokeObj, Object[] argumentArray, Object returnObj, String className, String methodName) {
		try{
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			
			// The first argument is the received HttpResponse.
			HttpResponse response = (HttpResponse) argumentArray[0];
			TransformAccess access = (TransformAccess) invokeObj;
			Map<String, Object> attachments = (Map<String, Object>) access.getLopsAttribute();
			if (attachments == null || attachments.isEmpty()) {
				return;
			}
			SpanEvent spanEvent = (SpanEvent) attachments.get("spanevent");
			String requestUri = (String) attachments.get("url");
			
			int code = response.getStatusLine().getStatusCode();
			String envId = null;
            String traceId = null;
			// Only the first header with the env-id name is used; with no such header, envId stays
			// null and is passed on as null to the close.
			Header[] headers = response.getHeaders(Headers.ENV_ID.getValue());
			if(headers.length > 0){
				Header tag = headers[0];
				envId = tag.getValue();
			}
			if (spanEvent != null) {
				// Without a span, traceId stays null and is passed to the collectors as null.
				traceId = spanEvent.getTraceId();
                spanEvent.addTag("code", String.valueOf(code));
                if (code >= EXPECTED_ERROR_CODE) {
                	spanEvent.setSpanError(true);
                }
                if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
    				PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, invokeObj, false);
    			}
                // The span is finished before the stats check below, so it ends even for URLs
                // whose stats are not collected.
                TraceCollector.onFinallySpanEvent(spanEvent);
            }

			Boolean isInEsRequest = (Boolean) attachments.get("isInEs");
			if(isInEsRequest!=null && isInEsRequest) {
				// For Elasticsearch calls the close also runs before the status code is recorded,
				// in the same order as the HTTP branch.
				EsRestClientCollector.httpclientOnResponseCloseAsync(attachments, traceId);
				EsRestClientCollector.onStatusCodeAsync(requestUri, code, attachments, traceId);
			} else {
				// For an uncollected URL the method returns here, and the map stays on the
				// handler.
				if(!HttpClientCollector.checkUrlCollectStatsAsync(attachments)){
					return;
				}
				HttpClientCollector.onResponseCloseAsync(envId, attachments, traceId);
				HttpClientCollector.onStatusCodeAsync(requestUri, code, attachments, traceId);
			}
			
			((TransformAccess) invokeObj).setLopsAttribute(null);
		}catch(Exception e){
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
