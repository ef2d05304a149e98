/*
 * Names Jetty's HttpClient for instrumentation and sends its two-argument send method, taking an
 * HttpRequest and a List, to SendInterceptor. addTag records the HttpClient tag with the
 * collector.
 */
package com.rendarel.apm.plugin.jettyclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpClientListener extends NamedListener {

	@Override
	public Set<String> getClasses()
	{
		Set<String> set = new HashSet<String>();
		set.add("org/eclipse/jetty/client/HttpClient");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod()
	{
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		// send: the request is the first argument
		List<String> params = new ArrayList<String>();
		params.add("org.eclipse.jetty.client.HttpRequest");
		params.add("java.util.List");
		// Parameter types are dotted class names in declaration order, picking the send overload
		// with exactly this signature.
		TransformerMethod transformerMethod = new TransformerMethod("send", params,
				"com.rendarel.apm.plugin.jettyclient.interceptor.SendInterceptor");
		list.add(transformerMethod);
		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("HttpClient");
	}
}
