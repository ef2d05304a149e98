/*
 * Stand-in for EGit's "Git Repositories" view (id org.eclipse.egit.ui.RepositoriesView): a plain
 * list of the configured repositories with their current branch.
 */
package org.eclipse.egit.ui;

import java.io.File;
import java.io.IOException;

import org.eclipse.egit.core.Activator;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.part.ViewPart;

public class RepositoriesView extends ViewPart {

	private List list;

	@Override
	public void createPartControl(Composite parent) {
		list = new List(parent, SWT.SINGLE | SWT.V_SCROLL);
		for (String gitDir : Activator.getDefault().getRepositoryUtil().getConfiguredRepositories()) {
			try (Repository repo = new FileRepositoryBuilder().setGitDir(new File(gitDir)).build()) {
				// Each repository gets one flat line here, unlike EGit's view, which shows a tree
				// of branches, tags and remotes.
				list.add(repo.getWorkTree().getName() + " [" + repo.getBranch() + "] - " + gitDir);
			} catch (IOException | IllegalStateException e) {
				list.add(gitDir);
			}
		}
	}

	@Override
	public void setFocus() {
		list.setFocus();
	}
}
