/*
 * Deletes a contract node from the tree after checks and a confirmation. execute first calls the
 * superclass and stops on any non-zero result, then refuses while the owning application service
 * is pending, deployed or deprecated. The user then picks Cancel, the contract only, or the
 * contract plus its file in the local repository. A contract under a LOCAL model is removed from
 * the tree at once; otherwise it is marked DELETED and a background job syncs it with the server,
 * after which the tree is refreshed.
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

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DeleteAppContractHandler extends AppContractNodeHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        Integer result = (Integer)super.execute(event);
        if (result != 0)
            return result;

        String modelStatus = getContractNode().getAppModelNode().getModel().getStatus();
        // Blocks a status with the PENDING_ prefix (such as PENDING_DELETE_LOCAL), any status
        // containing DEPLOYED, or exactly DEPRECATED.
        if (modelStatus.startsWith("PENDING_") || modelStatus.contains("DEPLOYED") || 
                modelStatus.equals("DEPRECATED"))
        {
            Util.showInfoDialog("Operation not allowed", "The application service is currently in the " + modelStatus + " state. " + 
                    "Delete Contract if this Application Service is not allowed.", getWindow().getShell());

            // A refusal is reported through the dialog and returns 0, the same as success.
            return 0;
        }


        return handleDeleteContract();
    }

    private int handleDeleteContract()
    {
        String message =  
                "Are you sure you want to delete the contract: " + getContractNode().getContract().getName()
                + "?\n\nYou can choose to delete the contract only, or delete the"
                + " contract file in the associated repository as well.";

        // Button indexes follow the array: 0 Cancel, 1 Contract Only, 2 Contract and File; Cancel
        // is the default button.
        MessageDialog dialog = new MessageDialog(getWindow().getShell(), "Delete Contract", null,
                message, 
                MessageDialog.QUESTION, 
                new String[] { "Cancel", "Contract Only", "Contract and File" }, 0);

        int answer = dialog.open();
        if (answer <= 0) // either cancel or ESC
            return 0;
        
        // Taken before deleteContract sets the status to DELETED; syncToServer hands it to
        // SyncHandler alongside the node.
        AppContract remoteContract = getContractNode().getContract().clone();
        try
        {
            // Only answer 2 removes the file, and it goes first, so the file is already gone if
            // the contract step then throws.
            if (answer == 2)
            {
                deleteContractFile();
            }

            deleteContract(getContractNode(), remoteContract, getWindow().getShell());
        }
        catch (Exception e)
        {
            // Any failure shows the error and refreshes the tree so it reflects whatever changed
            // before the failure, then returns -1.
            Util.showExceptionDialog("Error deleting node: " + getContractNode().getContract().getName(), getWindow().getShell(), e);
            Activator.getDefault().getTreeViewer().refresh();
            return -1;
        }

        return 0;
    }

    private void deleteContractFile()
    {
        String localRepoPath = getContractNode().getAppModelNode().getModel().getSource().getLocalRepoPath();
        String filePath = getContractNode().getContract().getPath();

        // With no local repository path the file step is skipped without any log entry.
        if (!Util.isEmpty(localRepoPath))
        {
            // The contract path is resolved against the repository root, e.g. repo /work/app and
            // path deploy/c.yaml give /work/app/deploy/c.yaml.
            File file = new File(localRepoPath, filePath);
            // File.delete returns false instead of throwing, so a missing file is only logged and
            // the contract is still deleted.
            if (file.delete())
            {
                Logger.info(String.format("delete file %s", file));
            }
            else
            {
                Logger.error(String.format("delete file %s failed", file));
            }
        }
    }
    
    private void deleteContract(AppContractNode appContractNode, AppContract remoteContract, Shell shell) throws IOException
    {
        String modelStatus = appContractNode.getAppModelNode().getModel().getStatus();

        // Only under a LOCAL model is the contract dropped from the tree directly; any other
        // status needs the server told.
        if (modelStatus.equals("LOCAL"))
        {
            appContractNode.delete();
        }
        else
        {
            // Mark as deleted, then sync the deletion to the server
            getContractNode().getContract().setStatus("DELETED");

            // Scheduled, not awaited, so the refresh below runs before the sync finishes; the job
            // refreshes the tree again when it succeeds.
            syncToServer(appContractNode, remoteContract, shell);
        }

        Activator.getDefault().getTreeViewer().refresh();
    }

    private void syncToServer(AppContractNode appContractNode, AppContract remoteContract, Shell shell)
    {
        final String jobName = "Running ServiceStage Sync";

        // The sync runs as a background job. On failure the job reports an error, and the contract
        // stays marked DELETED for the next sync.
        Job syncJob = new Job(jobName)
        {
            protected IStatus run(IProgressMonitor monitor)
            {
                // Ten of 100 units are reported up front and the other ninety after a successful
                // sync.
                monitor.beginTask(jobName, 100);
                monitor.worked(10);

                try
                {
                    // The group id comes from the group node above the contract's model node.
                    String groupId = appContractNode.getAppModelNode().getAppGroupNode().getGroup().getId();
                    
                    AppModelNode modelNode = appContractNode.getAppModelNode();
                    SyncHandler.syncAppContract(groupId, modelNode, remoteContract, appContractNode);
                    
                    // The job runs off the UI thread, so the tree refresh is run on the display
                    // thread and waited for.
                    Display.getDefault().syncExec(SyncHandler.refreshTree());

                    monitor.worked(90);
                }
                catch (Exception e)
                {
                    Logger.exception(e);
                    // This ERROR status, carrying the exception and the contract name, is what the
                    // job reports.
                    return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
                            "Error syncing deleted contract: " + remoteContract.getName(), e);
                }

                return Status.OK_STATUS;
            }
        };

        // Marks the job as user-initiated, so Eclipse shows its progress to the user.
        syncJob.setUser(true);
        syncJob.setPriority(Job.LONG); // 30

        syncJob.schedule();
    }
}
