/*
 * Opens the create-application-service wizard for the handler's group node once the superclass
 * checks pass. A nonzero result from super.execute is returned unchanged, and no wizard is built.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

public class CreateAppModelHandler extends AppGroupNodeHandler {
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Integer result = (Integer)super.execute(event);
        if (result != 0) {
            return result;
        }

        Wizard wizard = new CreateAppModelWizard(getGroupNode(), getWindow().getShell());
        WizardDialog dialog = new WizardDialog(getWindow().getShell(), wizard);

        Action action = new Action() {
            @Override
            public void run() {
                dialog.open();
            }
        };

        // The dialog opens later on the UI thread through asyncExec, so execute returns 0 without
        // waiting for the wizard to close.
        Display.getDefault().asyncExec(() -> action.run());

        return 0;
    }
}
