package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 *  Create Application Wizard 
 *
 */
public class CreateAppModelWizard extends Wizard {
    private AppGroupNode groupNode;
    private Shell shell;

    public CreateAppModelWizard(AppGroupNode groupNode, Shell shell) {
        super();

        this.groupNode = groupNode;
        this.shell = shell;
    }

    @Override
    public void addPages() {
        super.addPages();
        // performFinish looks pages up by these exact names, so the strings must match there.
        addPage(new CreateAppModelWizardPage("Create Application Service"));
        addPage(new CreateAppModelWizardPage2("Select Application Contract"));

    }

    @Override
    public boolean performFinish() {
        // create appservice model
        CreateAppModelWizardPage page = (CreateAppModelWizardPage)this.getPage("Create Application Service");
        CreateAppModelWizardPage2 page2 = (CreateAppModelWizardPage2)this.getPage("Select Application Contract");

        // set model status to LOCAL before creating
        AppModel model = page.getModel();
        model.setStatus("LOCAL");

        // only set the repo ref to the branch name
        String repoBranch = getRepoBranch(model.getSource().getRepoRef());
        // For example, "refs/heads/main" becomes "main".
        model.getSource().setRepoRef(repoBranch);

        AppModelNode modelNode = new AppModelNode(model);
        try {
            groupNode.addModel(modelNode);
        } catch (IOException e1) {
            Util.showExceptionDialog("Error creating Application Service.", shell, e1);
            return false;
        }

        // add AppContracts
        for (String contractPath : page2.getList().getSelection()) {
            try {
                // If an import fails, the remaining contracts are not imported and the model added
                // above is taken out of the group again, with its cache, so Finish can be retried.
                modelNode.importContract(contractPath);
            } catch (IOException | CoreException e) {
                Util.showExceptionDialog("Error creating AppContract.", shell, e);
                try {
                    groupNode.removeModel(modelNode);
                } catch (IOException e2) {
                    Logger.exception(e2);
                }
                return false;
            }
        }

        // A level of -1 expands every level below the group node.
        Activator.getDefault().getTreeViewer().expandToLevel(this.groupNode, -1);
        Activator.getDefault().getTreeViewer().refresh();

        // A project is created only when none exists for the local repository path. A failure here
        // is only logged, and finish returns false after the model and contracts were already
        // added.
        if (!Activator.projectExists(model.getSource().getLocalRepoPath())) {
            try {
                Activator.createProject(new File(model.getSource().getLocalRepoPath()));
            } catch (CoreException e) {
                Logger.exception("Error importing Application Service project.", e);
                return false;
            }
        }

        // register as a local model and sync to the server
        syncToServer(modelNode, shell);
        return true;
    }

    private String getRepoBranch(String repoRef) {
        // Only a slash after the first character triggers the cut. A ref such as "/main" or one
        // without any slash is returned unchanged.
        if (repoRef.indexOf("/") > 0) {
            return repoRef.substring(repoRef.lastIndexOf("/")).replace("/", "");
        }

        return repoRef;
    }

    /**
     * Runs in a background job that ends in error when the sync fails, and the tree refresh runs
     * on the UI thread through syncExec.
     */
    private void syncToServer(AppModelNode modelNode, Shell shell) {
        final String jobName = "Running ServiceStage Sync";
        Job syncJob = new Job(jobName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask(jobName, 100);
                monitor.worked(10);

                try {
                    String groupId = groupNode.getGroup().getId();
                    SyncHandler.syncAppModel(groupId, groupNode, null, modelNode, shell);
                    Display.getDefault().syncExec(SyncHandler.refreshTree());
                    monitor.worked(90);
                } catch (Exception e) {
                    Logger.exception(e);
                    // The model stays LOCAL, so the next sync creates it on the server.
                    return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
                            "Error creating Application Service: " + modelNode.getModel().getName(), e);
                }

                return Status.OK_STATUS;
            }
        };

        // Marks the job as user-initiated, so its progress is shown to the user.
        syncJob.setUser(true);
        syncJob.setPriority(Job.LONG);
        syncJob.schedule();
    }
}
