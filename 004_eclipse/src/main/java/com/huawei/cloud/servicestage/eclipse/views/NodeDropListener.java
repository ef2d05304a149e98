/*
 * Moves a dragged application service into another group in the service tree. validateDrop records
 * the hovered group and the operation in fields. drop then uses them to remove the service from
 * its source group, add it to the target and refresh both nodes.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;
import com.huawei.cloud.servicestage.eclipse.models.ServiceStageRootNode;

import java.io.IOException;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

public class NodeDropListener extends ViewerDropAdapter {
	private TreeViewer treeViewer;
	private int operation;
	private AppGroupNode target;
	
	public NodeDropListener(TreeViewer treeViewer) {
		super(treeViewer);
		this.treeViewer = treeViewer;
	}

	@Override
	public void drop(DropTargetEvent event) {
		// Only a move onto a group node with text data proceeds, and copies and other targets are
		// ignored.
		if (!(event.data instanceof String)
				|| target == null
				|| operation != DND.DROP_MOVE)
			return;
		
		String groupModelId = (String)event.data;
		// Data has the form groupId modelId as set by NodeDragListener, e.g. g1 m7 gives group g1
		// and model m7.
		String groupId = groupModelId.split(" ")[0];
		String modelId = groupModelId.split(" ")[1];
		
		ServiceStageRootNode root = Activator.getDefault().getRootNode();
		AppGroupNode source = root.getGroupNode(groupId);
		AppModelNode appModelNode = source.getModelNode(modelId);
		
		// Each IOException is logged. A failed removal ends the move, so the service stays in its
		// source group only.
		try {
			source.removeModel(appModelNode);
		} catch (IOException e) {
			Logger.exception(e);
			return;
		}
		
		try {
			target.addModel(appModelNode);
		} catch (IOException e) {
			Logger.exception(e);
		}
		
		// The base drop calls performDrop, which here only returns true because the move is
		// already done.
		super.drop(event);
		treeViewer.refresh(target, true);
		treeViewer.refresh(source, true);
	}

	@Override
	public boolean performDrop(Object data) {
		return true;
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		if (target instanceof AppGroupNode) {
			this.target = (AppGroupNode)target;
			this.operation = operation;
		} else {
			this.target = null;
			this.operation = DND.DROP_NONE;
			return false;
		}
		return true;
	}

}
