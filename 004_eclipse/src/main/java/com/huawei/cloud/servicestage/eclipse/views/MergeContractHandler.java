/*
 * Handles the merge-contract command for the selected contract node. Once the parent handler's
 * checks pass, it finds the model's local repository and makes sure a workspace project exists for
 * it. It then runs ContractMerger on the contract file inside that repository and opens
 * MergeContractWizard on the results. It returns 0 on success and -1 after showing a dialog for
 * each failure.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.contractmgmt.merge.ContractMerger;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeResults;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;

import java.io.File;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Merges the selected contract into the code of its model's local repository project.
 */
public class MergeContractHandler extends AppContractNodeHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The parent returns an Integer status, and any non-zero value means its own checks
		// failed; that value is passed through unchanged.
		Integer status = (Integer) super.execute(event);
		if (status != 0) {
			return status;
		}
		AppContractNode contractNode = getContractNode();
		Shell shell = getWindow().getShell();
		String localRepoPath = contractNode.getAppModelNode().getModel().getSource().getLocalRepoPath();
		if (Util.isEmpty(localRepoPath)) {
			Util.showInfoDialog("Local repo not set", "The application service has no local repository.", shell);
			return -1;
		}
		try {
			// The project has to exist before getContainerForLocation can map the repository
			// folder to a workspace container.
			if (!Activator.projectExists(localRepoPath)) {
				Activator.createProject(new File(localRepoPath));
			}
			IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getContainerForLocation(new Path(new File(localRepoPath).getAbsolutePath())).getProject();
			// The contract's path is relative to the repository, so it is resolved against it:
			// repository /r and path api/orders.yaml give /r/api/orders.yaml.
			String contractFile = new File(localRepoPath, contractNode.getContract().getPath()).getAbsolutePath();
			MergeResults results = ContractMerger.merge(localRepoPath, new String[] { contractFile });
			// A null result is read as no supported code in the repository to merge into.
			if (results == null) {
				Util.showInfoDialog("Merge Contract", "No supported code was found in " + localRepoPath + ".", shell);
				return -1;
			}
			new WizardDialog(shell, new MergeContractWizard(results, project)).open();
		} catch (Exception e) {
			Util.showExceptionDialog("Error merging the contract.", shell, e);
			return -1;
		}
		return 0;
	}
}
