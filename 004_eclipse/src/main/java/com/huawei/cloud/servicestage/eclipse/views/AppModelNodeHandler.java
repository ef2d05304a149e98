/*
 * Base command handler for actions on an application service: it stores the active window and the
 * selected AppModelNode, returning a boxed Integer 0 or -1. Subclasses such as the create-contract
 * handler call super.execute, cast the result to Integer, and continue only on 0.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class AppModelNodeHandler extends AbstractHandler {
	private IWorkbenchWindow window;
	/**
	 * Null until execute first succeeds, and left unchanged when a later call returns -1, so read
	 * it only after a 0 result.
	 */
	private AppModelNode modelNode;
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		if (window == null) return -1;
		ISelection selection = window.getSelectionService().getSelection();
		Object obj = ServiceStageView.getSelection(selection);
		if (obj != null && obj instanceof AppModelNode) {
			modelNode = (AppModelNode) obj;
		} else {
			return -1;
		}

		return 0;
	}
	public IWorkbenchWindow getWindow() {
		return window;
	}
	public AppModelNode getModelNode() {
		return modelNode;
	}

}
