/*
 * Command handler that shows the EGit staging view in the active workbench page. It returns 0 on
 * success, or -1 after showing an exception dialog when the view cannot be opened.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.common.Util;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenGitStagingViewHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbench workbench = PlatformUI.getWorkbench();
        try {
            workbench.getActiveWorkbenchWindow().getActivePage().
                    showView("org.eclipse.egit.ui.StagingView");
        } catch (WorkbenchException e) {
            // The dialog's shell comes from the event's window; the Checked variant throws
            // ExecutionException instead of returning null when there is no active window.
            Util.showExceptionDialog("Error opening Git Repositories View",
                    HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(),
                    e);
            return -1;
        }

        return 0;
    }
}
