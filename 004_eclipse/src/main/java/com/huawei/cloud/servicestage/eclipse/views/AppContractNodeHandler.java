/*
 * Command handler that stores the active workbench window and, when the current selection resolves
 * to an AppContractNode, that node, so that later code can read both through the getters. execute
 * returns a boxed 0 on success and -1 when no contract node is selected.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class AppContractNodeHandler extends AbstractHandler {
	private IWorkbenchWindow window;
	/**
	 * Set only by a successful execute, so it is null before the first one and keeps its old value
	 * when a later call returns -1.
	 */
	private AppContractNode contractNode;
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if (window == null) return -1;
		ISelection selection = window.getSelectionService().getSelection();
		Object obj = ServiceStageView.getSelection(selection);
		if (obj != null && obj instanceof AppContractNode) {
			contractNode = (AppContractNode) obj;
		} else {
			return -1;
		}
		return 0;
	}
	public IWorkbenchWindow getWindow() {
		return window;
	}
	public AppContractNode getContractNode() {
		return contractNode;
	}
}
