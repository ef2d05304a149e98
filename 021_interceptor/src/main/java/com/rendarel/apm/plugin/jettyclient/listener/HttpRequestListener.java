package com.rendarel.apm.plugin.jettyclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The request carries the call's map in its attribute and exposes its method field.
 */
public class HttpRequestListener extends NamedListener {

	@Override
	public Set<String> getClasses()
	{
		Set<String> set = new HashSet<String>();
		set.add("org/eclipse/jetty/client/HttpRequest");
		return set;
	}

	@Override
	public List<String> getFields() {
		return Arrays.asList("method");
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}
}
