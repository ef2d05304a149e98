/*
 * Supplies drag data for the service tree. Only an application service node whose status is LOCAL
 * can be dragged, and its data is its group id and model id joined by one space, the form that
 * NodeDropListener splits on.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

public class NodeDragListener extends DragSourceAdapter {
	private TreeViewer treeViewer;
	
	public NodeDragListener(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	@Override
	public void dragSetData(DragSourceEvent event) {		
		ISelection selection  = treeViewer.getSelection();
		Object obj = ServiceStageView.getSelection(selection);
		if (obj == null || (!(obj instanceof AppModelNode))) {
			// Setting doit to false cancels the drag for any other selection.
			event.doit = false;
			return;
		}
		
		AppModelNode modelNode = (AppModelNode)obj;
		String status = modelNode.getModel().getStatus();
		// only local application services can be dragged
		if (status.equals("LOCAL")) {			
			String groupId = modelNode.getAppGroupNode().getGroup().getId();
			String modelId = modelNode.getModel().getId();
			event.data = groupId + " "+ modelId;
		} else {
			event.doit = false;
		}
	}

}
