/*
 * Declares, for the Jetty 12 client's HttpExchange class, which class to instrument, which methods
 * to wrap and with which interceptor, which field to expose, and a tag to add. Each method is
 * matched by name plus an ordered list of parameter type names. The requestComplete and abort
 * methods share one interceptor, and responseComplete has its own.
 */
package com.rendarel.apm.plugin.jettyclient12.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpExchangeListener extends NamedListener {

	@Override
	public Set<String> getClasses()
	{
		Set<String> set = new HashSet<String>();
		// The class is given in internal slash-separated form, while parameter and interceptor
		// names below use dotted form.
		set.add("org/eclipse/jetty/client/transport/HttpExchange");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod()
	{
		
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		
		// request
		List<String> params = new ArrayList<String>();
		params.add("java.lang.Throwable");
		TransformerMethod transformerMethod = new TransformerMethod("requestComplete", params,
				"com.rendarel.apm.plugin.jettyclient12.interceptor.RequestCompleteInterceptor");
		list.add(transformerMethod);

		// response
		List<String> params2 = new ArrayList<String>();
		params2.add("java.lang.Throwable");
		transformerMethod = new TransformerMethod("responseComplete", params2,
				"com.rendarel.apm.plugin.jettyclient12.interceptor.ResponseCompleteInterceptor");
		list.add(transformerMethod);

		// abort: a failure before the exchange went out (e.g. refused connection) completes it
		// without the two methods above
		List<String> params3 = new ArrayList<String>();
		params3.add("java.lang.Throwable");
		params3.add("org.eclipse.jetty.util.Promise");
		// Both parameter types are listed in declaration order. The interceptor is reused from
		// requestComplete so an aborted exchange reaches the same handling.
		transformerMethod = new TransformerMethod("abort", params3,
				"com.rendarel.apm.plugin.jettyclient12.interceptor.RequestCompleteInterceptor");
		list.add(transformerMethod);
		
		return list;
	}

	@Override
	public List<String> getFields() {
		// Arrays.asList returns a fixed-size list, so callers cannot add to it.
		return Arrays.asList("request");
	}

	/* (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#addTag()
	 */
	@Override
	public void addTag() {
		// This is the same tag HttpRequestListener adds.
		CollectorManager.addTag("HttpClient");
	}
}
