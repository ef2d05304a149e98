/*
 * Opens an application contract file from a tree node. execute first lets the parent handler's
 * checks run. openContractNode then resolves the file under the model source's local repository.
 * openContract makes sure a workspace project exists for that repository and hands the file to the
 * editor. Each step stops early, with a dialog or a logged exception, when the repository path is
 * empty, project creation fails or the file is missing.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;

import java.io.File;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;

public class OpenAppContractHandler extends AppContractNodeHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The parent returns 0 when its checks pass; any other value is passed back unchanged and
        // nothing opens.
        Integer status = (Integer) super.execute(event);
        if (status != 0) {
            return status;
        }

        AppContractNode contractNode = getContractNode();
        openContractNode(contractNode, getWindow().getShell());

        return 0;
    }

    public static void openContractNode(AppContractNode contractNode, Shell shell) {
        String localRepoPath = contractNode.getAppModelNode().getModel().getSource().getLocalRepoPath();
        String repoUrl = contractNode.getAppModelNode().getModel().getSource().getRepoUrl();
        if (Util.isEmpty(localRepoPath)) {
            Util.showInfoDialog("Local repo not set",
                    "The associated application service does not have local repo set. Please check out the Git repository: " + repoUrl,
                    shell);
            return;
        }

        // The contract's path is joined to the local repository root to form the file to open.
        File file = new File(new File(localRepoPath),
                contractNode.getContract().getPath());
        openContract(repoUrl, localRepoPath, file, shell);
    }

    public static void openContract(String repoUrl, String localRepoPath, File file, Shell shell) {
        // When no project exists for the repository path, one is created; if creation fails, the
        // exception is only logged and no dialog is shown.
        if (!Activator.projectExists(localRepoPath)) {
            try {
                Activator.createProject(new File(localRepoPath));
            } catch (CoreException e) {
                Logger.exception(e);
                return;
            }
        }

        if (!file.exists()) {
            String filePath = file.getPath();
            Util.showErrorDialog("Open Contract Error",
                    "Contract file: " + filePath + " does not exists.",
                    "Contract file: " + filePath + " does not exists." + "Please check out the Git repository: " + repoUrl,
                    shell);
            return;
        }

        Activator.getDefault().openEditor(file, shell);
    }
}
