/*
 * Stand-in for EGit's org.eclipse.egit.core.RepositoryUtil (EGit is not on Maven Central). It
 * keeps EGit's list of configured repositories in the same place EGit does: the preference
 * "GitRepositoriesView.GitDirs" of org.eclipse.egit.core, paths of ".git" folders joined by the
 * path separator. A product customization file (-pluginCustomization) or the instance preferences
 * set it.
 */
package org.eclipse.egit.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public class RepositoryUtil {

	public static final String PREFS_DIRECTORIES_REL = "GitRepositoriesView.GitDirs";

	public List<String> getConfiguredRepositories() {
		String dirs = Platform.getPreferencesService().getString(Activator.PLUGIN_ID, PREFS_DIRECTORIES_REL, "",
				null);
		List<String> result = new ArrayList<>();
		for (String dir : dirs.split(File.pathSeparator)) {
			if (!dir.isBlank() && new File(dir).isDirectory()) {
				result.add(new File(dir).getAbsolutePath());
			}
		}
		return result;
	}
}
