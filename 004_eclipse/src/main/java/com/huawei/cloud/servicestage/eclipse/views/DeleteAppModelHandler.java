/*
 * Deletes an application service node after a confirmation. A model under a pending request is
 * refused. A LOCAL model is removed from the tree directly; any other status is set to
 * PENDING_DELETE_LOCAL and a background job fetches the server's copy and passes both to
 * SyncHandler. The tree is refreshed right away and again by the job when it succeeds.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DeleteAppModelHandler extends AppModelNodeHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        Integer result = (Integer)super.execute(event);
        if (result != 0)
            return result;

        // The confirmation comes before the status check, so the user confirms even when the
        // delete is then refused.
        boolean answer = MessageDialog.openConfirm(getWindow().getShell(), "Delete", 
                "Are you sure you want to delete the node: " + getModelNode().getModel().getName() + " and all its contracts nodes?");

        if (!answer)
            return 0;

        String status = getModelNode().getModel().getStatus();
        // Any status with this prefix stops the delete, including PENDING_DELETE_LOCAL set below,
        // so deleting the same model again is refused until a sync changes its status.
        if (status.startsWith("PENDING_"))
        {
            Util.showInfoDialog("Operation not allowed", "The application service is currently in the " + status + " state. " + 
                     "Visit the " + "<a href=\"https://www.huaweicloud.com/en-us/product/servicestage.html\">ServiceStage Console</a>" + 
                    " to approve/reject the pending request first.", getWindow().getShell());

            return 0;
        }

        try
        {
            if (status.equals("LOCAL"))
            {
                getModelNode().delete();
            }
            else
            {
                // Mark for deletion, then sync the deletion to the server
                getModelNode().getModel().setStatus("PENDING_DELETE_LOCAL");

                // Scheduled, not awaited; the refresh below shows the new status before the server
                // answers.
                syncToServer(getWindow().getShell());
            }

            Activator.getDefault().getTreeViewer().refresh();
        }
        catch (Exception e)
        {
            Util.showExceptionDialog("Error deleting node: " + getModelNode().getModel().getName(), getWindow().getShell(), e);
            Activator.getDefault().getTreeViewer().refresh();
            return -1;
        }

        return 0;
    }
    
    private void syncToServer(Shell shell)
    {
        final String jobName = "Running ServiceStage Sync";

        Job syncJob = new Job(jobName)
        {
            protected IStatus run(IProgressMonitor monitor)
            {
                monitor.beginTask(jobName, 100);
                monitor.worked(10);

                try
                {
                    String groupId = getModelNode().getAppGroupNode().getGroup().getId();
                    AppGroupNode groupNode = getModelNode().getAppGroupNode();
                    
                    // The server's current copy of this model, looked up by group id and model id,
                    // is passed to SyncHandler as the remote side.
                    AppModel remoteModel = RequestManager.getInstance().getAppModel(groupId, getModelNode().getModel().getId());

                    SyncHandler.syncAppModel(groupId, groupNode, remoteModel, getModelNode(), getWindow().getShell());

                    // The tree refresh runs on the UI thread, since the job does not.
                    Display.getDefault().syncExec(SyncHandler.refreshTree());

                    monitor.worked(90);
                }
                catch (Exception e)
                {
                    Logger.exception(e);
                    // The model stays PENDING_DELETE_LOCAL, so the next sync sends the delete.
                    return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
                            "Error deleting node: " + getModelNode().getModel().getName(), e);
                }

                // Reached only when the sync completed.
                return Status.OK_STATUS;
            }
        };

        // A user job, so its progress is shown to the user.
        syncJob.setUser(true);
        syncJob.setPriority(Job.LONG); // 30

        syncJob.schedule();
    }
}
