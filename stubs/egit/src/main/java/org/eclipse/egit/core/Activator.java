/*
 * Stand-in for EGit's org.eclipse.egit.core.Activator (EGit is not on Maven Central): the
 * singleton and its RepositoryUtil, the only members 004_eclipse calls.
 */
package org.eclipse.egit.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "org.eclipse.egit.core";

	private static Activator plugin;

	private RepositoryUtil repositoryUtil;

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		repositoryUtil = new RepositoryUtil();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public RepositoryUtil getRepositoryUtil() {
		return repositoryUtil;
	}
}
