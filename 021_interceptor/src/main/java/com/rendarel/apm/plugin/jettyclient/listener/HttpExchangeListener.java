/*
 * Instruments Jetty's client HttpExchange. requestComplete and abort, each taking a Throwable, go
 * to RequestCompleteInterceptor, and responseComplete goes to ResponseCompleteInterceptor.
 * getFields exposes the exchange's request field, which JettyClientUtils.getRequest reads to reach
 * the HttpRequest. addTag records the HttpClient tag.
 */
package com.rendarel.apm.plugin.jettyclient.listener;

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
		set.add("org/eclipse/jetty/client/HttpExchange");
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
				"com.rendarel.apm.plugin.jettyclient.interceptor.RequestCompleteInterceptor");
		list.add(transformerMethod);

		// response
		List<String> params2 = new ArrayList<String>();
		params2.add("java.lang.Throwable");
		transformerMethod = new TransformerMethod("responseComplete", params2,
				"com.rendarel.apm.plugin.jettyclient.interceptor.ResponseCompleteInterceptor");
		list.add(transformerMethod);

		// abort: a failure before the exchange went out (e.g. refused connection) completes it
		// without the two methods above
		List<String> params3 = new ArrayList<String>();
		params3.add("java.lang.Throwable");
		// abort shares RequestCompleteInterceptor with requestComplete, so a refused connection
		// goes through the same completion handling as a request that went out.
		transformerMethod = new TransformerMethod("abort", params3,
				"com.rendarel.apm.plugin.jettyclient.interceptor.RequestCompleteInterceptor");
		list.add(transformerMethod);

		return list;
	}

	@Override
	public List<String> getFields() {
		// As the only entry, "request" is the value JettyClientUtils.getRequest reads at index 0
		// of getLopsFileds.
		return Arrays.asList("request");
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("HttpClient");
	}
}
