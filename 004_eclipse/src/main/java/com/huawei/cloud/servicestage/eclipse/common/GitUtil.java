package com.huawei.cloud.servicestage.eclipse.common;

import com.huawei.cloud.servicestage.eclipse.Activator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * Reads local Git repositories (JGit) and the Git user saved for a repository type.
 */
public class GitUtil {

	/**
	 * Preference of this plug-in holding the user id for a repository type: "gitUser.<type>".
	 */
	public static final String SAVED_USER_PREFIX = "gitUser.";

	/**
	 * GitHub and GitLab authorize with a personal access token, the other types with user and
	 * password.
	 */
	public static boolean isPasswordSupported(String repoType) {
		return !"GitHub".equalsIgnoreCase(repoType) && !"GitLab".equalsIgnoreCase(repoType);
	}

	public static String getSavedGitUserId(String repoType) throws IOException {
		String user = Platform.getPreferencesService().getString(Activator.PLUGIN_ID,
				SAVED_USER_PREFIX + repoType, null, null);
		return Util.isEmpty(user) ? null : user;
	}

	/**
	 * The user.name of the repository's Git configuration (repository, then global), or null.
	 */
	public static String getGitConfigUserId(String localRepoPath) throws IOException {
		try (Git git = Git.open(new File(localRepoPath))) {
			return git.getRepository().getConfig().getString("user", null, "name");
		}
	}

	public static List<String> getGitRepoUrls(String localRepoPath) throws IOException {
		List<String> urls = new ArrayList<>();
		try (Git git = Git.open(new File(localRepoPath))) {
			StoredConfig config = git.getRepository().getConfig();
			for (String remote : config.getSubsections("remote")) {
				for (String url : config.getStringList("remote", remote, "url")) {
					urls.add(url);
				}
			}
		}
		return urls;
	}

	public static List<String> getRepoBranches(String localRepoPath) throws IOException, GitAPIException {
		List<String> branches = new ArrayList<>();
		try (Git git = Git.open(new File(localRepoPath))) {
			for (Ref ref : git.branchList().call()) {
				branches.add(ref.getName());
			}
		}
		return branches;
	}
}
