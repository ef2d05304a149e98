/*
 * Stand-in for EGit's "Git Staging" view (id org.eclipse.egit.ui.StagingView): a plain list of the
 * changed and untracked files of each configured repository.
 */
package org.eclipse.egit.ui;

import java.io.File;

import org.eclipse.egit.core.Activator;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.part.ViewPart;

public class StagingView extends ViewPart {

	private List list;

	@Override
	public void createPartControl(Composite parent) {
		list = new List(parent, SWT.SINGLE | SWT.V_SCROLL);
		for (String gitDir : Activator.getDefault().getRepositoryUtil().getConfiguredRepositories()) {
			try (Git git = Git.open(new File(gitDir))) {
				Status status = git.status().call();
				String name = git.getRepository().getWorkTree().getName();
				// Staged and unstaged changes share one list here, unlike EGit's view, which shows
				// them in separate panes.
				status.getUncommittedChanges().forEach(f -> list.add(name + ": " + f));
				status.getUntracked().forEach(f -> list.add(name + ": ? " + f));
			} catch (Exception e) {
				list.add(gitDir + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void setFocus() {
		list.setFocus();
	}
}
