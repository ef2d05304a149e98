package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.Util;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base of the project commands: execute resolves the active window and the project of the
 * selected resource, and returns 0 when both are there, -1 otherwise.
 */
public class ServiceStageHandler extends AbstractHandler {

	private IWorkbenchWindow window;

	private IProject project;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		project = null;
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection == null) {
			selection = window.getSelectionService().getSelection();
		}
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (resource != null) {
				project = resource.getProject();
			}
		}
		if (project == null) {
			Util.showInfoDialog("No project selected", "Select a project, or a file in it, first.", window.getShell());
			return -1;
		}
		return 0;
	}

	public IProject getProject() {
		return project;
	}

	public IWorkbenchWindow getWindow() {
		return window;
	}
}
