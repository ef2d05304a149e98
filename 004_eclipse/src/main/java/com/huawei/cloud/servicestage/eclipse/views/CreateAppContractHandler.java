/*
 * Handles the create-contract command. It reuses the parent handler to find the selected service,
 * refuses with an info dialog when the service status or a missing local repo forbids the action,
 * and otherwise builds the contract wizard with one page and queues it to open. It returns 0 once
 * the dialog is queued and -1 on any refusal.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.common.Util;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

public class CreateAppContractHandler extends AppModelNodeHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The cast works because the parent always returns a boxed Integer, and any non-zero
		// result means that no model node was selected.
		Integer ret = (Integer) super.execute(event);
		if (ret != 0) return ret;
		String status = getModelNode().getModel().getStatus();
		// Statuses such as "PENDING_CREATE" match the prefix test and "DEPLOYED" matches the
		// contains test, so both block the action. The status must be non-null, or this line
		// throws.
		if (status.startsWith("PENDING_") || status.contains("DEPLOYED") || status.equals("DEPRECATED")) {
			Util.showInfoDialog("Operation not allowed", "The Application Service is currently in the " + status + " state. Add contract to current Service is not allowed.", getWindow().getShell());
			return -1;
		}

		String dstDir = getModelNode().getModel().getSource().getLocalRepoPath();
		if (Util.isEmpty(dstDir)) {
			Util.showInfoDialog("Local repo not set", "The associated application service does not have local repo set.", getWindow().getShell());
			return -1;
		}

		Wizard wizard = new CreateAppContractWizard(getModelNode(), getWindow().getShell());
		// The page name must equal the string that CreateAppContractWizard.performFinish passes to
		// getPage, or the lookup there finds no page.
		IWizardPage page = new CreateAppContractWizardPage("Create Application Contract");
		((CreateAppContractWizardPage)page).setAppModelNode(getModelNode());
		wizard.addPage(page);
		WizardDialog dialog = new WizardDialog(getWindow().getShell(), wizard);
		Action action = new Action() {
			@Override
			public void run() {
				dialog.open();
			}
		};
		// Opening through asyncExec lets execute return first, and the dialog opens later on the
		// UI thread.
		Display.getDefault().asyncExec(() -> action.run());
		return 0;
	}
}
