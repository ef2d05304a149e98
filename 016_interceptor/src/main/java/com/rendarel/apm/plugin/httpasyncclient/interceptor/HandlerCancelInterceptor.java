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

/**
 * Runs when the async handler is cancelled. It tags the span, closes the request stats, and
 * finishes the span started by RequestConnectionInterceptor.
 */
public class HandlerCancelInterceptor implements Interceptor {
	
	private static final String STATUS = "Status";
	
	@Override
	public Object[] onStart(Object invokeObj, Object[] argumentArray, String className, String methodName) {
		// Closed out before cancel discards the connection: the I/O thread then reports the closed
		// connection to failed(), whose hook would otherwise find the call's map first.
		closeOut(invokeObj);
		return new Object[0];
	}

	@Override
	public void onError(Object invokeObj, Object[] argumentArray, Throwable t, String className, String methodName) {
		return;
	}

	@Override
	public void onFinally(Object invokeObj, Object[] argumentArray, Object returnObj, String className, String methodName) {
	}

	@SuppressWarnings("unchecked")
	private void closeOut(Object invokeObj) {
		try{
			if (!HttpClientCollector.INSTANCE.isEnable()) {
				return;
			}
			
			TransformAccess access = (TransformAccess) invokeObj;
			Map<String, Object> attachments = (Map<String, Object>) access.getLopsAttribute();
			if (attachments == null || attachments.isEmpty()) {
				return;
			}
			// Cleared first, so the library's failed call that follows a cancel closes nothing
			// again.
			access.setLopsAttribute(null);
			
			SpanEvent spanEvent = (SpanEvent) attachments.get("spanevent");
			// With no span, the stats are still recorded but with a null trace id.
			String traceId = spanEvent == null ? null : spanEvent.getTraceId();
			// Cancellation has no exception or response, so this fixed status tag is the only
			// record of why the span ended.
			if (spanEvent != null) {
				spanEvent.addTag(STATUS, "Exception cancelled.");
			}
			Boolean isInEsRequest = (Boolean) attachments.get("isInEs");
			if(isInEsRequest!=null && isInEsRequest) {
				EsRestClientCollector.httpclientOnResponseCloseAsync(attachments, traceId);
			} else {
				// A false check returns here, so the pool tags and onFinallySpanEvent below are
				// skipped for this request.
				if(!HttpClientCollector.checkUrlCollectStatsAsync(attachments)){
					return;
				}
				// The env id is null because a cancelled exchange has no response headers to read
				// it from.
				HttpClientCollector.onResponseCloseAsync(null, attachments, traceId);
			}
			
			if (spanEvent == null) {
				return;
			}
			if (ApacheHttpAsyncClientCollector.INSTANCE.isGetPoolInfo()) {
				PoolInfoUtils.addRoutePoolInfo2Tag(spanEvent, invokeObj, false);
			}
			TraceCollector.onFinallySpanEvent(spanEvent);
		}catch(Exception e){
			// Agent failures are logged and swallowed so they never reach the application's
			// callback.
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
