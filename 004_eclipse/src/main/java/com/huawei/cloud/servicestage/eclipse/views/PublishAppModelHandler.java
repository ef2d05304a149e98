/*
 * Publishes a draft application service. execute lets the parent handler resolve the selected
 * model node and rejects models that are not in draft status or have no contract nodes. It then
 * marks the model PENDING_PUBLISH_LOCAL, refreshes the tree and schedules a background job. The
 * job fetches the remote copy of the model and passes both copies to SyncHandler.syncAppModel.
 * Finally it refreshes the tree on the UI thread.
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PublishAppModelHandler extends AppModelNodeHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Integer status = (Integer) super.execute(event);
        if (status != 0) {
            return status;
        }

        // The comparison ignores case, so DRAFT and Draft both pass; the model's status must be
        // non-null here.
        if (!"draft".equals(getModelNode().getModel().getStatus().toLowerCase())) {
            Util.showErrorDialog("Publish Application Service",
                    "Failed to publish Application Service",
                    "Only Application Service with DRAFT status can be published.",
                    getWindow().getShell());
            return -1;
        }

        // A null list and an empty list are both rejected, before any status change is made.
        if (getModelNode().getContractNodes() == null || getModelNode().getContractNodes().size() == 0) {
            Util.showErrorDialog("Publish Application Service",
                    "Failed to publish Application Service",
                    "This Application Service doesn't contain any contracts.",
                    getWindow().getShell());
            return -1;
        }

        // The new status is set and shown in the tree before the job starts; the server is
        // contacted only from the job.
        getModelNode().getModel().setStatus("PENDING_PUBLISH_LOCAL");
        Activator.getDefault().getTreeViewer().refresh();
        syncToServer(getWindow().getShell());

        return 0;
    }

    private void syncToServer(Shell shell) {
        Job job;
        String jobName = "Running ServiceStage Sync";

        job = new Job(jobName) {
            protected IStatus run(IProgressMonitor monitor) {
                // Progress totals 100: 10 is reported at the start and 90 after the sync and tree
                // refresh.
                monitor.beginTask(jobName, 100);
                monitor.worked(10);
                try {
                    String appGroupId = getModelNode().getAppGroupNode().getGroup().getId();
                    String modelId = getModelNode().getModel().getId();

                    AppGroupNode appGroupNode = getModelNode().getAppGroupNode();
                    // The remote model is fetched by group id and model id so the sync can compare
                    // it with the local node.
                    AppModel remoteAppModel = RequestManager.getInstance().getAppModel(appGroupId, modelId);

                    SyncHandler.syncAppModel(appGroupId, appGroupNode, remoteAppModel, getModelNode(), getWindow().getShell());

                    // The job runs off the UI thread, so the tree refresh is run through syncExec,
                    // which waits until the UI thread has finished it.
                    Display.getDefault().syncExec(SyncHandler.refreshTree());
                    monitor.worked(90);

                } catch (Exception e) {
                    Logger.exception(e);
                    // The model stays PENDING_PUBLISH_LOCAL, so the next sync sends the publish.
                    return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
                            "Error publishing Application Service: " + getModelNode().getModel().getName(), e);
                }
                // Reached only when the sync completed.
                return Status.OK_STATUS;
            }
        };
        // Marking the job as user-initiated lets the platform show its progress, and LONG priority
        // lets shorter jobs run ahead of it.
        job.setUser(true);
        job.setPriority(Job.LONG);
        job.schedule();
    }
}
