/*
 * Declares instrumentation for the Jetty 12 client's HttpRequest class: which class to target, the
 * method field to expose, and a single method, send, to wrap with SendInterceptor. It also adds
 * the HttpClient tag and reports true from hasAttribute, which HttpExchangeListener does not
 * override.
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

public class HttpRequestListener extends NamedListener {

	@Override
	public Set<String> getClasses()
	{
		Set<String> set = new HashSet<String>();
		// The class name is in internal slash form.
		set.add("org/eclipse/jetty/client/transport/HttpRequest");
		return set;
	}

	@Override
	public List<String> getFields() {
		return Arrays.asList("method");
	}

	/* (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#hasAttribute()
	 */
	@Override
	public boolean hasAttribute() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.NamedListener#addTag()
	 */
	@Override
	public void addTag() {
		CollectorManager.addTag("HttpClient");
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		// send
		List<String> params = new ArrayList<String>();
		// The $ is the binary-name separator for CompleteListener, a type nested in Response.
		params.add("org.eclipse.jetty.client.Response$CompleteListener");
		TransformerMethod transformerMethod = new TransformerMethod("send", params,
				"com.rendarel.apm.plugin.jettyclient12.interceptor.SendInterceptor");
		list.add(transformerMethod);
		// Only the send overload taking one CompleteListener is listed, so the match depends on
		// that exact parameter list.
		return list;
	}
}
