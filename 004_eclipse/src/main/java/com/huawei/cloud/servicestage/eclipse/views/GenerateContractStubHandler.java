/*
 * Opens the contract stub wizard for the selected application service, but only after the base
 * handler's checks pass and the service has a local repository path. Otherwise it reports why and
 * returns -1.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.common.Util;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

public class GenerateContractStubHandler extends AppModelNodeHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The base handler returns a nonzero Integer when its own checks fail, and that value is
		// passed straight back.
		Integer result = (Integer)super.execute(event);
		if (result != 0)
			return result;
		
		String repoPath = getModelNode().getModel().getSource().getLocalRepoPath();
		if (Util.isEmpty(repoPath)) {
			Util.showInfoDialog("Local repo not set", 
					"The associated application service does not have local repo set.",
					getWindow().getShell());
			return -1;
		}		
		
		final Wizard wizard = new GenerateContractStubWizard(getModelNode());
		wizard.addPage(new GenerateContractStubWizardPage("Generate Contract Stub"));
		final WizardDialog dialog = new WizardDialog(getWindow().getShell(), wizard);
		Action action = new Action() {
			@Override
			public void run() {
				dialog.open();
			}
		};
		// The dialog opens later on the UI thread, so execute returns 0 before the wizard is
		// shown.
		Display.getDefault().asyncExec(() -> action.run());
		
		return 0;
	}

}
