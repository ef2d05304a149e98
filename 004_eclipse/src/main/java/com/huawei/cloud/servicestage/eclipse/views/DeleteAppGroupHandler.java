/*
 * Deletes an application group node and everything under it after a confirmation, refusing for the
 * group whose id is 0. It returns a non-zero superclass result unchanged, 0 after a refusal, a
 * cancel or a success, and -1 when deleting throws, refreshing the tree on both the success and
 * the failure path.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;

public class DeleteAppGroupHandler extends AppGroupNodeHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        Integer result = (Integer)super.execute(event);
        if (result != 0)
            return result;

        if (getGroupNode().getGroup().getId().equals("0")) // The application with id 0 cannot be deleted
        {
            Util.showInfoDialog("Action not allowed", "This application cannot be deleted.", getWindow().getShell());
            
            return 0;
        }
        
        // openConfirm returns false for Cancel or when the dialog is closed.
        boolean answer = MessageDialog.openConfirm(getWindow().getShell(), "Delete", 
                "Are you sure you want to delete the node: " + getGroupNode().getGroup().getName() + "and all its application services and contracts?"
                        + "\n\nThe application will also be deleted from the Cloud if it exists.");

        if (!answer)
            return 0;

        try
        {
            getGroupNode().delete();
            Activator.getDefault().getTreeViewer().refresh();
        }
        catch (Exception e)
        {
            Util.showExceptionDialog("Error deleting node: " + getGroupNode().getGroup().getName(), getWindow().getShell(), e);
            // Refreshed here too, so the tree reflects any part of the delete that happened before
            // the error.
            Activator.getDefault().getTreeViewer().refresh();
            return -1;
        }

        return 0;
    }
}
