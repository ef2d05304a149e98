/*
 * Runs the configuration command. Once the base handler's checks return 0, it loads data through
 * RequestManager in a cancellable progress dialog on a background thread. It then opens
 * ConfigWizard for getProject() only if that load finished without error or cancellation.
 */
package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public class ConfigHandler extends ServiceStageHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        Integer result = (Integer) super.execute(event);
        // A non-zero result from the base handler ends the command with that same result.
        if (result != 0)
            return result;
        final Wizard wizard = new ConfigWizard(getProject());
        final WizardDialog dialog = new WizardDialog(getWindow().getShell(), wizard);
        // The one-element array lets the background lambda report success, since locals it
        // captures must be effectively final.
        final boolean[] loaded = { false };
        ProgressMonitorDialog loading = new ProgressMonitorDialog(getWindow().getShell());
        try {
            loading.run(true, true, monitor -> {
                SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
                // Of 100 ticks, 20 are shown done at once and the remaining 80 go to
                // RequestManager.load.
                subMonitor.worked(20);
                try {
                    RequestManager.getInstance().load(subMonitor.newChild(80));
                } catch (Exception e) {
                    Util.showJobExceptionDialog(e.getMessage(), getWindow().getShell(), e);
                    return;
                }
                loaded[0] = !monitor.isCanceled();
            });
        } catch (Exception e) {
            Util.showJobExceptionDialog(e.getMessage(), getWindow().getShell(), e);
        }
        // The wizard opens once the loading dialog is closed, not nested in its event loop. A
        // cancelled or failed load never opens it.
        if (loaded[0]) {
            dialog.open();
        }
        return 0;
    }

}
