/*
 * Closes out an async request that failed, after the handler's failure method returns. It takes
 * the attachment map that the request interceptor stored on the handler with setLopsAttribute,
 * marks the span as an error, and closes the request stats through the Elasticsearch collector for
 * Elasticsearch calls or through the HTTP client collector for the rest. It then finishes the
 * span. The map is the only state it shares with the request, response and cancel hooks.
 */
package com.rendarel.apm.plugin.httpasyncclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;
import com.rendarel.apm.plugin.httpasyncclient.PoolInfoUtils;
import com.rendarel.apm.plugin.httpasyncclient.collector.ApacheHttpAsyncClientCollector;

import java.util.Map;

public class HandlerFailedInterceptor implements Interceptor {
	
	private static final String STATUS = "Status";

	@Override
	public Object[] onStart(Object invokeObj, Object[] argumentArray, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object invokeObj, Object[] argumentArray, Throwable t, String className, String methodName) {
		return;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onFinally(Object invokeObj, Object[] argumentArray, Object returnObj, String className, String methodName) {
		try{
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			TransformAccess access = (TransformAccess) invokeObj;
			Map<String, Object> attachments = (Map<String, Object>) access.getLopsAttribute();
			if (attachments == null || attachments.isEmpty()) {
				return;
			}
			// Cleared first, so a later failure or cancel of the same handler closes nothing again.
			access.setLopsAttribute(null);

			SpanEvent spanEvent = (SpanEvent) attachments.get("spanevent");
			String traceId = spanEvent == null ? null : spanEvent.getTraceId();
			// The first argument is taken as the failure's Exception; it goes both to the stats
			// collector and to the span error below.
			Exception exception = (Exception) argumentArray[0];
			if (spanEvent != null) {
				spanEvent.addTag(STATUS, "Exception failed");
				spanEvent.setSpanError(true);
			}

			Boolean isInEsRequest = (Boolean) attachments.get("isInEs");
			if(isInEsRequest!=null && isInEsRequest) {
				// Elasticsearch calls report the error and the close to the Elasticsearch
				// collector instead of the HTTP one.
				EsRestClientCollector.httpclientOnError(attachments, traceId);
				EsRestClientCollector.httpclientOnResponseCloseAsync(attachments, traceId);
			} else {
				// When stats are not collected for this URL, the method returns here, before the
				// span steps below.
				if(!HttpClientCollector.checkUrlCollectStatsAsync(attachments)){
					return;
				}
				HttpClientCollector.onThrowableAsync(exception, attachments, traceId);
				HttpClientCollector.onResponseCloseAsync(null, attachments, traceId);
			}
			
			// Without a span, only the stats were closed.
			if (spanEvent == null) {
				return;
			}
			if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
				PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, invokeObj, false);
			}
			// The error is recorded before onFinallySpanEvent, which finishes the span.
			TraceCollector.onError(spanEvent, exception);
			TraceCollector.onFinallySpanEvent(spanEvent);
		}catch(Exception e){
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
