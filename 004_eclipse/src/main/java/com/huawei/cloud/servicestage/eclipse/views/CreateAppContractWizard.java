/*
 * Completes the create-contract wizard. It takes the contract from the page, rewrites its path
 * against the service's local repo, adds it under the model node and refreshes the tree. It then
 * creates a default contract file if none exists, opens it, and schedules a background job that
 * syncs the new contract to the server. The page must be registered as "Create Application
 * Contract".
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CreateAppContractWizard extends Wizard {
	private AppModelNode modelNode;
	private Shell shell;
	public CreateAppContractWizard(AppModelNode modelNode, Shell shell) {
		this.modelNode = modelNode;
		this.shell = shell;
	}
	@Override
	public boolean performFinish() {
		// getPage returns null for an unknown name, which would make the next cast pass and
		// getContract throw.
		IWizardPage page = this.getPage("Create Application Contract");
		CreateAppContractWizardPage wpage = (CreateAppContractWizardPage) page;
		AppContract contract = wpage.getContract();
		String contractPath = Util.getContractLocalPath(contract.getPath(), wpage.getAppModelNode().getModel().getSource().getLocalRepoPath());
		// The rewritten path is stored on the contract, so the tree node, the file on disk and the
		// server sync all use the same path.
		contract.setPath(contractPath);
		AppContractNode contractNode = new AppContractNode(contract);
		try {
			modelNode.addContractNode(contractNode);
		} catch (IOException e) {
			Util.showExceptionDialog("Error creating AppContract.", shell, e);
			// Returning false keeps the wizard open, so the user can retry after the error.
			return false;
		}
		//now, expand the modelNode in the treeviewer
		Activator.getDefault().getTreeViewer().expandToLevel(modelNode, -1);
		Activator.getDefault().getTreeViewer().refresh();
		//finally, create the default contract file in the local repo if missing
		String localRepo = modelNode.getModel().getSource().getLocalRepoPath();
		// The contract path is resolved relative to the local repo root.
		File file = new File(new File(localRepo), contractPath);
		if (!file.exists()) {
			try {
				Activator.getDefault().createNewDefaultFile(file);
			} catch (IOException e) {
				// A failure here is only reported, and the finish still goes on to open and sync
				// the contract.
				Util.showExceptionDialog("Error creating default contract", shell, e);
			}
		}
		String repoUrl = modelNode.getModel().getSource().getRepoUrl();
		OpenAppContractHandler.openContract(repoUrl, localRepo, file, getShell());
		//schedule a sync job to sync to server.
		syncToServer(contractNode, getShell());
		return true;
	}
	private void syncToServer(AppContractNode contractNode, Shell shell) {
		String jobName = "Running ServiceStage Sync";
		Job job = new Job(jobName) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Progress totals 100 units: 10 are reported at the start and 90 after both the
				// sync and the refresh succeed.
				monitor.beginTask(jobName, 100);
				monitor.worked(10);
				try {
					String groupId = modelNode.getAppGroupNode().getGroup().getId();
					SyncHandler.syncAppContract(groupId, modelNode, null, contractNode);
					// syncExec blocks the job until the tree refresh has run on the UI thread.
					Display.getDefault().syncExec(SyncHandler.refreshTree());
					monitor.worked(90);
				} catch (Exception e) {
					Logger.exception(e);
					// The contract stays in the model, so the next sync creates it on the server.
					return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
							"Error creating AppContract: " + contractNode.getContract().getName(), e);
				}
				return Status.OK_STATUS;
			}
		};
		// User jobs show their progress to the user, and LONG priority places the job behind
		// shorter jobs in scheduling.
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.schedule();

	}
}
